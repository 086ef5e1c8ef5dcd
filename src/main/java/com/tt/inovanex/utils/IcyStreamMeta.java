package com.tt.inovanex.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ICY (Shoutcast) metadata of a stream: asks for it with "Icy-MetaData: 1", skips the
 * icy-metaint bytes of audio and reads the first metadata block, StreamTitle='Artist - Title';.
 * Its text is kept as ISO-8859-1, the protocol's charset; the screens re-decode it as UTF-8.
 */
public class IcyStreamMeta {

    /**
     * Non-greedy and DOTALL, so a value ends at the first "';" even across line breaks; a title
     * that itself contains "';" is cut there.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';", Pattern.DOTALL);

    private URL streamUrl;
    private Map<String, String> metadata;
    private boolean metadataGot = false;

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
        // Dropping the cached map makes the next getter fetch again, now from the new URL.
        this.metadata = null;
    }

    public boolean isMetadataGot() {
        return metadataGot;
    }

    public String getStreamTitle() throws IOException {
        String title = getMetadata().get("StreamTitle");
        return title == null ? "" : title;
    }

    /** The part of the stream title before " - ". */
    public String getArtist() throws IOException {
        String title = getStreamTitle();
        int dash = title.indexOf(" - ");
        return dash < 0 ? "" : title.substring(0, dash).trim();
    }

    /** The part of the stream title after " - ", or all of it. */
    public String getTitle() throws IOException {
        String title = getStreamTitle();
        int dash = title.indexOf(" - ");
        // " - " is three characters long, so dash + 3 is where the title starts: "A - B" gives
        // "B".
        return dash < 0 ? title.trim() : title.substring(dash + 3).trim();
    }

    private synchronized Map<String, String> getMetadata() throws IOException {
        if (metadata == null) {
            refreshMeta();
        }
        return metadata;
    }

    public synchronized void refreshMeta() throws IOException {
        HttpURLConnection con = (HttpURLConnection) streamUrl.openConnection();
        con.setRequestProperty("Icy-MetaData", "1");
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        try {
            Map<String, String> fields = new HashMap<>();
            String metaInt = con.getHeaderField("icy-metaint");
            if (metaInt != null) {
                DataInputStream in = new DataInputStream(con.getInputStream());
                // The first icy-metaint bytes are audio and are thrown away. A non-numeric header
                // throws NumberFormatException, and a stream that ends early throws EOFException.
                in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
                // The length byte counts 16-byte units: 0 gives an empty block and no fields, 255
                // gives 4080 bytes.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                Matcher m = FIELD.matcher(new String(block, "ISO-8859-1"));
                while (m.find()) {
                    fields.put(m.group(1), m.group(2));
                }
            }
            // Without icy-metaint the map stays empty, so the title reads "" and metadataGot is
            // false.
            metadata = fields;
            metadataGot = fields.containsKey("StreamTitle");
        } finally {
            // Runs on failure too, so a parse or read error still closes the connection.
            con.disconnect();
        }
    }
}
