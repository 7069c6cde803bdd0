/*
 * Exercises the database library end to end under Robolectric. Annotated table classes are opened
 * into SQLite files through Database.newInstance and filled with insert. They are read back
 * through Query builders or raw Query text, mapped by RowMapper into plain classes. Each test
 * opens its own file name so rows don't carry over, except the transaction test, which reopens its
 * file to see what survived close. The nested classes serve either as tables that shape the schema
 * or as result holders whose annotated fields are filled from columns of the same name.
 */
package android.lib.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.lib.database.predicate.Predicate;
import android.lib.database.query.Query;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The schema test expects each annotated field here to become one column and each index
     * annotation one CREATE INDEX statement.
     */
    @Table("person")
    public static class Person {
        @Column(value = "id", primaryKey = true, autoIncrement = true) int id;
        /**
         * Not nullable and unique, so a second insert with the same email, or one with a null
         * email, fails with SQLException.
         */
        @Column(nullable = false) @Index(unique = true) String email;
        @Column @Index String name;
        /**
         * Order 2 puts this column after first, so the by_name index lists (first, last) even
         * though last is declared earlier.
         */
        @Column @CompositeIndex(order = 2, value = "by_name") String last;
        @Column @CompositeIndex(order = 1, value = "by_name") String first;
        /**
         * A composite index with no name takes the field name, giving idx_person_c.
         */
        @Column @CompositeIndex(order = 1) String c;
    }

    @Table("pair")
    public static class Pair {
        @Column @UniqueCompositeIndex(order = 1) String a;
        /**
         * Naming a in value and taking order 2 joins this column to the index on a, so a single
         * unique index on (a, b) exists and only the pair together must be unique.
         */
        @Column @UniqueCompositeIndex(order = 2, value = {"a"}) String b;
    }

    /**
     * With no name the table is called Everything, which the raw typeof query in
     * insertedObjectsReadBackEqual relies on.
     */
    @Table
    public static class Everything {
        @Column(primaryKey = true, autoIncrement = true) int id;
        @Column boolean yes;
        @Column boolean no;
        @Column byte b;
        @Column short s;
        @Column long l;
        @Column float f;
        @Column double d;
        @Column String text;
        @Column byte[] bytes;
        /**
         * The converter turns the date into a long, so SQLite stores it as an integer of
         * milliseconds, 1000 in the test.
         */
        @Column @UseConverter(value = DateConverter.class, type = long.class) Date born;
        @Column Byte[] boxed;
        /**
         * Stored through Size as a blob whose length is the value; null stays null both ways.
         */
        @Column @UseConverter(value = Size.class, type = Byte[].class) Integer size;
        /**
         * Without a Column annotation the field is neither written nor read, so it comes back
         * null.
         */
        String skipped;
    }

    /** Stores a size as a blob of that many bytes. */
    public static class Size implements TypeConverter<Byte[], Integer> {
        @Override
        public Byte[] toDatabase(Integer size) {
            if (size == null) {
                return null;
            }
            // A size of 3 gives the blob {7, 7, 7}, and fromDatabase turns it back into 3; only
            // the length carries meaning.
            Byte[] blob = new Byte[size];
            Arrays.fill(blob, (byte) 7);
            return blob;
        }

        @Override
        public Integer fromDatabase(Byte[] blob) {
            return blob == null ? null : blob.length;
        }
    }

    @Table("pet")
    public static class Pet {
        @Column(value = "id", primaryKey = true, autoIncrement = true) int id;
        @Column int owner;
        @Column String name;
    }

    @Table("bad")
    public static class Bad {
        /**
         * Object has no column type, so opening a database with this table, mapping rows into it
         * or inserting it all throw.
         */
        @Column Object thing;
    }

    /**
     * Not a table: RowMapper fills sql from a result column labelled sql, which lets raw queries
     * return one text value.
     */
    public static class Sql {
        @Column String sql;
    }

    /**
     * Result holder for aggregates; the queries alias their expressions as label and n so they
     * land in these fields.
     */
    public static class Tally {
        @Column String label;
        @Column int n;
    }

    public static class Named {
        @Column String name;
    }

    /**
     * Neither class carries annotations, yet JSONRowMapper sets both the private field of Json and
     * the public one it inherits from Base.
     */
    public static class Base {
        public Integer count;
    }

    public static class Json extends Base {
        private String name;
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private static Pet pet(int owner, String name) {
        Pet pet = new Pet();
        pet.owner = owner;
        pet.name = name;
        return pet;
    }

    private static Person person(String email) {
        Person person = new Person();
        person.email = email;
        return person;
    }

    private static <T> List<T> all(Database db, Class<T> table) throws Exception {
        // Ordering by rowid returns rows in insertion order, which the tests rely on when they
        // index into the list.
        return db.execute(Query.select().columns().from(table).orderBy("rowid").build(), new RowMapper<T>(table));
    }

    private static HashSet<String> schema(Database db, String type, String table) throws Exception {
        HashSet<String> sql = new HashSet<String>();
        // Rows with NULL sql are left out because SQLite keeps automatic indexes for UNIQUE
        // constraints without text, leaving only the statements the library wrote.
        for (Sql row : db.execute(new Query("SELECT sql FROM sqlite_master WHERE type = ? AND tbl_name = ?"
                + " AND sql IS NOT NULL", type, table), new RowMapper<Sql>(Sql.class))) {
            sql.add(row.sql);
        }
        return sql;
    }

    /** Pets 1 (owner 1, Rex), 2 (owner 1, Tom) and 3 (owner 2, Rex), and persons Ann (1) and Bob (2). */
    private Database pets() throws Exception {
        Database db = Database.newInstance(context, "pets.db", 1, Person.class, Pet.class);
        db.insert(pet(1, "Rex"));
        db.insert(pet(1, "Tom"));
        db.insert(pet(2, "Rex"));
        for (String name : new String[] {"Ann", "Bob"}) {
            // Email is non-null and unique, so each person needs its own.
            Person person = person(name + "@x");
            person.name = name;
            db.insert(person);
        }
        return db;
    }

    @Test
    public void openCreatesTablesAndIndexes() throws Exception {
        Database db = Database.newInstance(context, "schema.db", 1, Person.class, Pair.class);
        // The person table has a single CREATE TABLE statement, so the set's only element is
        // taken.
        String table = schema(db, "table", "person").iterator().next();
        assertTrue(table, table.startsWith("CREATE TABLE person ("));
        // Column definitions are compared as a set so their order doesn't matter; offset 21 is the
        // length of "CREATE TABLE person (" and the last character dropped is the closing
        // parenthesis.
        assertEquals(new HashSet<String>(Arrays.asList("id INTEGER PRIMARY KEY AUTOINCREMENT",
                "email TEXT NOT NULL UNIQUE", "name TEXT", "last TEXT", "first TEXT", "c TEXT")),
                new HashSet<String>(Arrays.asList(table.substring(21, table.length() - 1).split(", "))));
        assertEquals(new HashSet<String>(Arrays.asList(
                "CREATE UNIQUE INDEX idx_person_email ON person (email)",
                "CREATE INDEX idx_person_name ON person (name)",
                "CREATE INDEX idx_person_by_name ON person (first, last)",
                "CREATE INDEX idx_person_c ON person (c)")), schema(db, "index", "person"));
        assertEquals(new HashSet<String>(Arrays.asList("CREATE UNIQUE INDEX idx_pair_a ON pair (a, b)")),
                schema(db, "index", "pair"));

        Pair pair = new Pair();
        pair.a = "x";
        pair.b = "y";
        db.insert(pair);
        pair.a = "z";
        db.insert(pair);
        pair.a = "x";
        // The pairs (x, y) and (z, y) are both accepted, but repeating (x, y) breaks the unique
        // index on (a, b).
        assertThrows(SQLException.class, () -> db.insert(pair));
        db.close();
    }

    @Test
    public void defaultsTakePackageNameAndVersionCode() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The installed package carries version code 7, which createTables must take as the
        // database version when none is given.
        info.versionCode = 7;
        shadowOf(context.getPackageManager()).installPackage(info);

        Database.createTables(context, Pet.class);
        // The default file name is the package name, so opening that file directly confirms both
        // defaults.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                context.getDatabasePath(context.getPackageName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(7, file.getVersion());
        file.close();

        Database db = Database.newInstance(context, Pet.class);
        db.insert(pet(3, "Rex"));
        // newInstance with only a class opens that same default file; it held no rows, so the
        // first pet gets id 1.
        assertEquals("Rex", db.selectById(Pet.class, "id", 1).name);
        db.close();
    }

    @Test
    public void insertedObjectsReadBackEqual() throws Exception {
        Database db = Database.newInstance(context, "types.db", 1, Everything.class);
        Everything in = new Everything();
        in.yes = true;
        in.b = -3;
        in.s = -7;
        in.l = 1L << 40;
        in.f = 1.5f;
        in.d = 2.25;
        in.text = "text";
        in.bytes = new byte[] {1, 2, 3, -1};
        in.born = new Date(1000);
        in.boxed = new Byte[] {4, -5};
        in.skipped = "not stored";
        db.insert(in);
        // The first row goes in with size null and the second with size 3, so both sides of the
        // converter are checked.
        in.size = 3;
        db.insert(in);

        // typeof confirms the converted date is stored as an integer, not as text or a blob.
        assertEquals("integer 1000", db.execute(new Query("SELECT typeof(born) || ' ' || born AS sql FROM Everything"),
                new RowMapper<Sql>(Sql.class)).get(0).sql);
        List<Everything> out = all(db, Everything.class);
        assertEquals(1, out.get(0).id);
        assertEquals(2, out.get(1).id);
        Everything row = out.get(1);
        assertTrue(row.yes);
        assertFalse(row.no);
        assertEquals(in.b, row.b);
        assertEquals(in.s, row.s);
        assertEquals(in.l, row.l);
        assertEquals(in.f, row.f, 0);
        assertEquals(in.d, row.d, 0);
        assertEquals(in.text, row.text);
        assertArrayEquals(in.bytes, row.bytes);
        assertEquals(in.born, row.born);
        assertArrayEquals(in.boxed, row.boxed);
        assertEquals(in.size, row.size);
        // A null size stays null on read.
        assertNull(out.get(0).size);
        assertNull(row.skipped);
        db.close();
    }

    @Test
    public void selectsFilterSortAggregateAndJoin() throws Exception {
        Database db = pets();
        RowMapper<Pet> pets = new RowMapper<Pet>(Pet.class);
        RowMapper<Tally> tally = new RowMapper<Tally>(Tally.class);
        RowMapper<Named> named = new RowMapper<Named>(Named.class);

        List<Pet> found = db.execute(Query.select().columns().from(Pet.class)
                .where(Predicate.equalTo("name", "Rex").and(Predicate.greaterThan("owner", 1))).build(), pets);
        assertEquals(1, found.size());
        assertEquals(3, found.get(0).id);

        // The true flag sorts descending, giving 3, 2, 1; offset 1 with limit 1 keeps pet 2.
        found = db.execute(Query.select().columns().from(Pet.class).orderBy("id", true).limit(1).offset(1).build(), pets);
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).id);

        // There are three pets, and the largest name in text order is Tom.
        Tally total = db.execute(Query.select().column("MAX(name)", "label").count("n").from(Pet.class).build(), tally).get(0);
        assertEquals("Tom", total.label);
        assertEquals(3, total.n);

        List<Named> names = db.execute(Query.select().distinct().columns("name").from(Pet.class).orderBy("name").build(), named);
        assertEquals(2, names.size());
        assertEquals("Tom", names.get(1).name);

        // The false flags keep both sides as column names rather than bound values; Tom's owner is
        // 1, which matches the first person inserted.
        names = db.execute(Query.select().column("person.name", "name").from(Person.class)
                .join(Pet.class, Predicate.equalTo("person.id", "pet.owner", false, false))
                .where(Predicate.equalTo("pet.name", "Tom")).build(), named);
        assertEquals(1, names.size());
        assertEquals("Ann", names.get(0).name);

        // Owner 1 has two pets and owner 2 one, so only owner 1 passes HAVING; the String label
        // receives the integer as the text "1".
        List<Tally> groups = db.execute(Query.select().column("owner", "label").count("n").from(Pet.class)
                .groupBy("owner").having(Predicate.greaterThan("COUNT(*)", 1, false, false)).build(), tally);
        assertEquals(1, groups.size());
        assertEquals("1", groups.get(0).label);
        assertEquals(2, groups.get(0).n);
        db.close();
    }

    @Test
    public void selectAndDeleteById() throws Exception {
        Database db = pets();
        assertEquals("Tom", db.selectById(Pet.class, "id", 2).name);
        assertNull(db.selectById(Pet.class, "id", 9));
        db.deleteById(Pet.class, "id", 2);
        assertNull(db.selectById(Pet.class, "id", 2));
        assertEquals(2, all(db, Pet.class).size());
        db.close();
    }

    @Test
    public void statementsChangeRows() throws Exception {
        Database db = pets();
        // The true flag keeps "owner + 4" as SQL text rather than a bound string, so pet 1's owner
        // goes from 1 to 5.
        db.execute(Query.update().table(Pet.class).set("name", "Max").set("owner", "owner + 4", true)
                .where(Predicate.equalTo("id", 2)).where(Predicate.equalTo("id", 1)).build());
        Pet pet = db.selectById(Pet.class, "id", 1);
        assertEquals("Max", pet.name);
        assertEquals(5, pet.owner);

        // The later where takes effect: pet 3, with owner 2, is removed while pet 1 with owner 5
        // stays, which the Zed check below depends on.
        db.execute(Query.delete().from(Pet.class).where(Predicate.equalTo("owner", 5)).where(Predicate.equalTo("owner", 2)).build());
        db.execute(Query.insert().into(Pet.class).set("owner", 6).set("name", "Kit").build());
        db.execute(new Query("UPDATE pet SET name = ? WHERE id = ?", "Zed", 2));
        List<Pet> pets = all(db, Pet.class);
        assertEquals(3, pets.size());
        assertEquals("Zed", pets.get(1).name);
        // AUTOINCREMENT never reuses the deleted id 3, so the new pet gets 4.
        assertEquals(4, pets.get(2).id);
        assertEquals("Kit", pets.get(2).name);
        db.close();
    }

    @Test
    public void transactionsCommitRollBackAndEndOnClose() throws Exception {
        Database db = Database.newInstance(context, "tx.db", 1, Pet.class);
        db.beginTransaction();
        db.insert(pet(1, "Gone"));
        // The rollback discards Gone and the commit keeps Kept; closing while Unsaved's
        // transaction is still open ends it without saving.
        db.rollback();
        db.beginTransaction();
        db.insert(pet(1, "Kept"));
        db.commit();
        db.beginTransaction();
        db.insert(pet(1, "Unsaved"));
        db.close();

        // Once closed, every transaction call throws IllegalStateException.
        assertThrows(IllegalStateException.class, db::commit);
        assertThrows(IllegalStateException.class, db::rollback);
        assertThrows(IllegalStateException.class, db::beginTransaction);

        db = Database.newInstance(context, "tx.db", 1, Pet.class);
        List<Pet> pets = all(db, Pet.class);
        assertEquals(1, pets.size());
        assertEquals("Kept", pets.get(0).name);
        db.close();
    }

    @Test
    public void jsonKeysSetMatchingFields() throws Exception {
        // The key other has no matching field and is ignored.
        Json json = new JSONRowMapper<Json>(Json.class).mapRow(new JSONObject("{\"name\": \"Ann\", \"count\": 3, \"other\": true}"));
        assertEquals("Ann", json.name);
        assertEquals(Integer.valueOf(3), json.count);
    }

    @Test
    public void refusedTypesAndValues() throws Exception {
        assertThrows(RuntimeException.class, () -> Database.newInstance(context, "bad.db", 1, Pet.class, Bad.class));

        List<Cursor> cursors = new ArrayList<Cursor>();
        // The cursor factory records every cursor so the test can check that a failed mapping
        // still closes its cursor.
        Database db = new Database(SQLiteDatabase.create((database, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            cursors.add(cursor);
            return cursor;
        }));
        assertThrows(UnsupportedTypeException.class,
                () -> db.execute(new Query("SELECT 1 AS thing"), new RowMapper<Bad>(Bad.class)));
        assertTrue(cursors.get(0).isClosed());
        assertThrows(UnsupportedTypeException.class, () -> db.insert(new Bad()));
        db.close();

        Database people = Database.newInstance(context, "people.db", 1, Person.class);
        people.insert(person("ann@x"));
        assertThrows(SQLException.class, () -> people.insert(person("ann@x")));
        assertThrows(SQLException.class, () -> people.insert(person(null)));
        people.close();
    }
}
