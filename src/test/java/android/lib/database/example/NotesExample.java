/*
 * Shows the whole round trip an app makes with one annotated Note class, opened as the note table.
 * Two notes are inserted, then all are selected into Note objects. The first is marked done with
 * an update query and read back by id, and the second is deleted before the rest is printed. Close
 * comes last, after every query has run.
 */
package android.lib.database.example;

import android.content.Context;
import android.lib.database.Column;
import android.lib.database.Database;
import android.lib.database.DateConverter;
import android.lib.database.Index;
import android.lib.database.RowMapper;
import android.lib.database.Table;
import android.lib.database.UseConverter;
import android.lib.database.predicate.Predicate;
import android.lib.database.query.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * The part an app plays: one table class, opened, filled, read, changed and emptied through the
 * library. Robolectric stands in for the device. Run it with {@code mvn -B -q test -Dtest=NotesExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesExample {
    @Table("note")
    public static class Note {
        @Column(value = "id", primaryKey = true, autoIncrement = true)
        int id;
        /**
         * Non-null and unique, so each note needs a distinct title.
         */
        @Column(nullable = false)
        @Index(unique = true)
        String title;
        @Column
        boolean done;
        /**
         * DateConverter stores the date as a long, so it survives the round trip through an
         * integer column.
         */
        @Column
        @UseConverter(value = DateConverter.class, type = long.class)
        Date created;

        @Override
        public String toString() {
            // %tF prints the created date as year-month-day.
            return String.format("#%d %s (done: %b, created: %tF)", id, title, done, created);
        }
    }

    private static Note note(String title, String date) {
        Note note = new Note();
        note.title = title;
        // java.sql.Date.valueOf parses year-month-day text into a Date subclass, which fits the
        // field.
        note.created = java.sql.Date.valueOf(date);
        return note;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Database database = Database.newInstance(context, "notes.db", 1, Note.class);

        database.insert(note("Buy milk", "2026-12-01"));
        database.insert(note("Call Ann", "2026-12-02"));
        List<Note> notes = database.execute(
                Query.select().columns().from(Note.class).orderBy("id").build(),
                new RowMapper<Note>(Note.class));
        System.out.println("Inserted: " + notes);

        Note first = notes.get(0);
        database.execute(Query.update().table(Note.class).set("done", true)
                .where(Predicate.equalTo("id", first.id)).build());
        System.out.println("Updated: " + database.selectById(Note.class, "id", first.id));

        // Only the first note, now done, is left afterwards.
        database.deleteById(Note.class, "id", notes.get(1).id);
        System.out.println("Left after delete: " + database.execute(
                Query.select().columns().from(Note.class).build(), new RowMapper<Note>(Note.class)));
        database.close();
    }
}
