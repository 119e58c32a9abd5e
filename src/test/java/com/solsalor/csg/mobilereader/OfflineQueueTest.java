/*
 * Checks the offline queue's order and empty case on its own. Rows come back oldest first, each
 * with its insert id under _id, and deleting by that id exposes the next row. An empty queue gives
 * a ContentValues with no entries rather than null.
 */
package com.solsalor.csg.mobilereader;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
    private static ContentValues row(String card) {
        ContentValues values = new ContentValues();
        values.put("action", "pay");
        values.put("carddata", card);
        return values;
    }

    @Test
    public void rowsLeaveOldestFirstAndAnEmptyQueueGivesAnEmptyRecord() {
        OfflineQueue queue = new OfflineQueue(RuntimeEnvironment.getApplication());
        long first = queue.insert(row("111"));
        queue.insert(row("222"));
        assertEquals(2, queue.getCount());
        ContentValues next = queue.getNextRecord();
        assertEquals("111", next.getAsString("carddata"));
        // The id returned by insert is read back as a string under _id.
        assertEquals(Long.toString(first), next.getAsString("_id"));
        queue.delete(next.getAsString("_id"));
        assertEquals("222", queue.getNextRecord().getAsString("carddata"));
        queue.delete(queue.getNextRecord().getAsString("_id"));
        assertEquals(0, queue.getNextRecord().size());
    }
}
