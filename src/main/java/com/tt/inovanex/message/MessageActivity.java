/*
 * Sends a listener's name and message to the station as a form POST to the backend's message
 * endpoint for this radio's id. The send button checks both fields and posts them; on success the
 * message box is cleared, and toasts report success or failure.
 */
package com.tt.inovanex.message;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tt.inovanex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The listener's message to the station, posted to the backend.
 */
public class MessageActivity extends AppCompatActivity {

    private EditText name, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setTitle("Enviar mensaje");
        name = findViewById(R.id.name);
        message = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(clickedView -> send());
    }

    private void send() {
        final String sender = name.getText().toString().trim();
        final String text = message.getText().toString().trim();
        // Fields are trimmed first, so whitespace alone counts as empty and nothing is sent.
        if (sender.isEmpty() || text.isEmpty()) {
            Toast.makeText(this, "Completa tu nombre y tu mensaje", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://app.instream.audio/api/message/" + getString(R.string.radio_id);
        // A new request queue is made for each send; sender and text are captured as finals for
        // getParams.
        Volley.newRequestQueue(this).add(new StringRequest(Request.Method.POST, url, response -> {
            // Only the message is cleared, so the name stays filled in for the next message.
            message.setText("");
            Toast.makeText(this, "Mensaje enviado", Toast.LENGTH_SHORT).show();
        }, error -> Toast.makeText(this, "No se pudo enviar el mensaje", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("name", sender);
                params.put("message", text);
                return params;
            }
        });
    }
}
