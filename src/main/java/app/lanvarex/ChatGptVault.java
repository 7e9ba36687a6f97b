/*
 * Stores ChatGptAccount's vault, its profiles map and active id, as one JSON object in a private
 * file in the no-backup folder, so the tokens stay out of device backups.
 */
package app.lanvarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ChatGptVault {
    private static File file() {
        return new File(Session.context.getNoBackupFilesDir(), "chatgpt-vault.json");
    }

    /**
     * An empty object when nothing was stored yet.
     */
    static synchronized JSONObject load() throws Exception {
        File file = file();
        if (!file.exists()) return new JSONObject();
        return new JSONObject(new String(ChatGptHttp.read(new FileInputStream(file), 4_194_304), StandardCharsets.UTF_8));
    }

    /**
     * Writes a temporary file and renames it over the vault, so a failed write keeps the old one.
     */
    static synchronized void save(JSONObject vault) throws Exception {
        File file = file(), next = new File(file.getPath() + ".new");
        try (FileOutputStream output = new FileOutputStream(next)) {
            output.write(vault.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!next.renameTo(file)) throw new IOException("vault");
    }
}
