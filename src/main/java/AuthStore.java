/*
 * Keeps the parameters of a licence check and a 16-byte record in the "auth" record store, then
 * turns the check into a numeric status. The constructor loads record 1, or creates it on first
 * run with the zero-based offset written big-endian at bytes 8 to 11. validate() sets status to 1
 * at once unless the key is "Y"; otherwise it fetches one digit over HTTP and stores it, or -2 for
 * a bad reply and -1 when the request fails.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class AuthStore {

    private String authKey;
    private String authSalt;
    private String cryptStr;

    private int offset;
    private int limit;

    private byte[] bytes;

    /**
     * Статус авторизации:
     * 1 - авторизация пройдена
     * -3 - начальное значение
     */
    public int status;

    public AuthStore(String key, String salt, String cryptStr, String offset, String limit) {
        this.authKey = key;
        this.authSalt = salt;
        this.cryptStr = cryptStr;

        // The offset argument is one-based, so "5" is kept as 4, and null gives 0; a non-numeric
        // string throws here, outside the try.
        this.offset = offset != null ? Integer.parseInt(offset) - 1 : 0;
        this.limit = limit != null ? Integer.parseInt(limit) : 0;

        status = -3;
        // сохраняем

        try {
            RecordStore recordStore = RecordStore.openRecordStore("auth", true);
            if (recordStore.getNumRecords() == 0) {
                bytes = new byte[16];

                for (int i = 0; i < 16; i++) {
                    bytes[i] = 0;
                }
                // With offset 4, bytes 8 to 11 become 0, 0, 0, 4.
                writeIntToRecord( this.offset, 8);

                recordStore.addRecord(bytes, 0, 16);
            } else {
                // Record IDs start at 1, so this is the record added on first run.
                bytes = recordStore.getRecord(1);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void validate() {

        byte[] bytes = new byte[1];

        // only the key "Y" needs to be checked
        if (!authKey.equals("Y")) {
            status = 1;
        } else {
            // the licence server answers one digit: 0 refused, 1 passed, 2 passed with a message
            HttpConnection connection = null;
            InputStream in = null;
            try {
                connection = (HttpConnection) Connector.open(authSalt + cryptStr);
                in = connection.openInputStream();
                // Short-circuiting means bytes[0] is tested only after read returned exactly one
                // byte.
                if (connection.getResponseCode() != HttpConnection.HTTP_OK || in.read(bytes) != 1 || bytes[0] < '0' || bytes[0] > '2') {
                    status = -2;
                } else {
                    // A digit '2' becomes status 2.
                    status = bytes[0] - '0';
                }
            } catch (Exception e) {
                // the server can't be reached
                status = -1;
            } finally {
                // Close errors are ignored so they cannot overwrite the status already set.
                try {
                    if (in != null) in.close();
                    if (connection != null) connection.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Writes value big-endian into bytes[offset..offset+3], lowest byte at the highest index;
     * bytes must already hold at least offset+4 entries.
     */
    private void writeIntToRecord(int value, int offset) {

        offset += 3;

        bytes[offset--] = (byte) value;
        value = value >> 8;

        bytes[offset--] = (byte) value;
        value = value >> 8;

        bytes[offset--] = (byte) value;
        value = value >> 8;

        bytes[offset--] = (byte) value;
    }

}
