/*
 * Keeps one support chat window at a time through a static instance and show(), which builds a new
 * window once the previous one has been disposed. The constructor subscribes a listener to
 * DeviceChatClient and loads the stored messages on a SwingWorker; incoming pushes are moved onto
 * the EDT before append touches the text area. Closing the window disposes it and removes the
 * listener. Sending also runs on a worker, and the user's line is appended only after the server
 * reports success.
 */
package vista.soporte;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.json.JSONArray;
import org.json.JSONObject;

import api.AppSetting;
import api.AppUtils;
import api.licences_ml.DeviceChatClient;
import api.licences_ml.ProductKeyReader;

/**
 * Chat de soporte del dispositivo: muestra los mensajes guardados, recibe los nuevos por el canal
 * de DeviceChatClient y envía los que escribe el usuario. Una sola ventana abierta a la vez.
 */
public class SupportChatFrame extends JFrame {

    /**
     * Holds the last window created; isDisplayable turns false after dispose, which is how isOpen
     * tells that a window was closed.
     */
    private static SupportChatFrame instance;

    private final JTextArea conversation = new JTextArea();
    private final JTextField messageField = new JTextField();
    /**
     * Read once per window and used for subscribing, fetching and sending alike.
     */
    private final String grant = ProductKeyReader.readStoredCode();
    /**
     * DeviceChatClient calls this on the thread that delivers messages; messages that are not
     * incoming are dropped, and the rest go to the EDT because Swing components must only be
     * touched there.
     */
    private final Consumer<String> listener = message -> {
        if (DeviceChatClient.isIncomingMessage(message)) {
            SwingUtilities.invokeLater(() -> append(message));
        }
    };

    public static boolean isOpen() {
        return instance != null && instance.isDisplayable();
    }

    public static SupportChatFrame show(Frame owner) {
        if (!isOpen()) {
            instance = new SupportChatFrame(owner);
        }
        instance.setVisible(true);
        instance.toFront();
        return instance;
    }

    private SupportChatFrame(Frame owner) {
        super("CHAT DE SOPORTE");
        // DISPOSE_ON_CLOSE makes closing fire windowClosed below and turn isDisplayable false, so
        // the next show() builds a new window.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        conversation.setEditable(false);
        conversation.setLineWrap(true);
        conversation.setWrapStyleWord(true);
        JButton sendButton = new JButton("ENVIAR");
        sendButton.addActionListener(e -> send());
        messageField.addActionListener(e -> send());
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(messageField, BorderLayout.CENTER);
        bottom.add(sendButton, BorderLayout.EAST);
        add(new JScrollPane(conversation), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        setSize(420, 480);
        setLocationRelativeTo(owner);
        // The subscription starts before the stored messages arrive, so a push received during the
        // fetch can be shown above older history lines.
        DeviceChatClient.subscribe(grant, listener);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                DeviceChatClient.unsubscribe(listener);
            }
        });
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                return DeviceChatClient.fetchMessages(grant);
            }

            @Override
            protected void done() {
                try {
                    // Only a body starting with '[' is parsed as a JSON array, and any other body
                    // is ignored; a null result or bad JSON ends in the catch and is only logged.
                    String body = get().trim();
                    if (body.startsWith("[")) {
                        JSONArray messages = new JSONArray(body);
                        for (int i = 0; i < messages.length(); i++) {
                            // Each element goes through append, which takes a JSON object's text
                            // as well as plain strings.
                            append(messages.get(i).toString());
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError();
                }
            }
        }.execute();
    }

    /** Agrega un mensaje (JSON del servidor o texto) a la conversación. */
    private void append(String message) {
        String text = message;
        String sender = "SOPORTE";
        // A JSON message may be wrapped in a 'data' object; its text comes from 'message', else
        // from 'text', else the raw string, and the sender defaults to SOPORTE, so
        // {"message":"hola"} shows as SOPORTE: hola.
        if (message.trim().startsWith("{")) {
            // Text that starts with '{' but is not valid JSON throws JSONException to whoever
            // called append.
            JSONObject json = new JSONObject(message.trim());
            JSONObject data = json.optJSONObject("data") != null ? json.getJSONObject("data") : json;
            text = data.optString("message", data.optString("text", message));
            sender = data.optString("sender", sender).toUpperCase();
        }
        conversation.append(sender + ": " + text + "\n");
    }

    private void send() {
        String text = messageField.getText().trim();
        if (text.isEmpty()) {
            return;
        }
        // The field is emptied at once; the text survives in the captured variable and is shown
        // after a successful send.
        messageField.setText("");
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() {
                return DeviceChatClient.sendMessage(grant, text, AppSetting.GIRO.getValue());
            }

            @Override
            protected void done() {
                try {
                    // Only a true result returns early; a false result or an exception both reach
                    // the error dialog below.
                    if (get()) {
                        conversation.append("YO: " + text + "\n");
                        return;
                    }
                } catch (Exception e) {
                    AppUtils.logError();
                }
                AppUtils.showError("CHAT DE SOPORTE", "NO SE PUDO ENVIAR EL MENSAJE", 4);
            }
        }.execute();
    }
}
