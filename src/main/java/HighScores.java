/*
 * Keeps each level's best time across runs in the record store. load reads bestTimes back as 25
 * ints in order from the store's single record, and save writes them the same way, adding the
 * record the first time and overwriting record 1 after that. Every failure is swallowed, so a
 * missing store leaves the array as it was and a short record leaves it partly read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The best time of each level in ms, 0 for none, kept as record 1 of the store /scores. */
public class HighScores {

    public static int[] bestTimes = new int[25];

    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("/scores", true);
            if (store.getNumRecords() > 0) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(
                        store.getRecord(1)));
                for (int i = 0; i < bestTimes.length; i++)
                    bestTimes[i] = input.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            for (int i = 0; i < bestTimes.length; i++)
                output.writeInt(bestTimes[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("/scores", true);
            // The first record added to a new store gets id 1, which is the id load and later
            // saves use.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
