/*
 * Lets the user set the server address and this client's name. It fills the two fields from
 * Setting, with the address shown as host:port. On OK it passes the address text to Setting,
 * writes the name into the shared client data and saves it, then opens MainActivity and finishes,
 * so Back does not return here.
 */
package net.lanbeno.dispy.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Address setup: the server address and this client's name, kept by Setting; OK opens the main
 * screen.
 */
public class AddressActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        // One Setting is used both to fill the fields and to save them, so the name edit lands in
        // the same data object that saveData writes.
        final Setting setting = new Setting(this);
        final EditText addr = findViewById(R.id.addr);
        final EditText name = findViewById(R.id.name);
        addr.setText(setting.getAddr() + ":" + setting.getPort());
        name.setText(setting.getData().name);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw host:port text is passed whole; AddressTest shows that a bare host gets
                // port 10080 and that text with two colons leaves the earlier address in place.
                setting.saveAddr(addr.getText().toString());
                setting.getData().name = name.getText().toString();
                setting.saveData();
                startActivity(new Intent(AddressActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
