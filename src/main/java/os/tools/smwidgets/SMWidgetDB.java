/*
 * Stores, per widget id, a script id, the package that owns that script and a flag word. Each
 * static helper opens the database, does one operation and closes it. getWidget joins the local
 * row with the script read from the package's "<package>.dataprovider/Scripts" content provider.
 * It returns null when either the row or the script is missing. configScriptWidget exposes the
 * background bit, and configScript exposes the root bit and the alias.
 */
package os.tools.smwidgets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SMWidgetDB extends SQLiteOpenHelper {
    /**
     * onUpgrade is empty, so raising this number leaves the existing table untouched.
     */
    private static final int VERSION = 3;
    private static final String FILE = "widgets.db";

    // Indices de columnas
    private static final int IDX_ID = 0;
    /**
     * These positions follow the column order in SQLCREATE, which getWidget relies on through
     * SELECT *.
     */
    private static final int IDX_SCRIPTID = 1;
    private static final int IDX_PAQUETE = 2;
    private static final int IDX_FLAGS = 3;

    private static final String SQLCREATE =
            "CREATE TABLE Widgets (" +
                    "id INTEGER, scriptid INTEGER, paquete TEXT ," +
                    "flags INTEGER )";
    private Context mContext;

    public SMWidgetDB(Context ctx) {
        super(ctx, FILE, null, VERSION);
        mContext = ctx;
    }

    private void putWidget(SQLiteDatabase db, int id, long scriptid, String paquete, int flags) {
        // Deleting first keeps at most one row per id, so saving the same id twice replaces the
        // earlier row.
        deleteWidget(db, id);

        String cadena = "INSERT INTO Widgets (" +
                "id , scriptid, paquete, flags) " +
                "VALUES ( ?, ?, ?, ? )";
        // Values are bound as parameters, so paquete may contain quotes.
        db.execSQL(cadena, new Object[] { id, scriptid, paquete, flags });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLCREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public static void putWidget(Context ctx, int id, long scriptid, String paquete, int flags) {
        SMWidgetDB me = new SMWidgetDB(ctx);
        SQLiteDatabase db = me.getWritableDatabase();

        me.putWidget(db, id, scriptid, paquete, flags);
        db.close();
    }

    private void deleteWidget(SQLiteDatabase db, int id) {
        // The statement is built by concatenating the numeric id, and it removes every row with
        // that id.
        db.execSQL("DELETE FROM Widgets WHERE id=" + id);
    }

    public static void deleteWidget(Context ctx, int id) {
        SMWidgetDB me = new SMWidgetDB(ctx);
        SQLiteDatabase db = me.getWritableDatabase();

        me.deleteWidget(db, id);
        db.close();
    }

    /**
     * Returns null when no row exists or when the provider no longer has the script. If several
     * rows share the id, only the first is used.
     */
    public static configScriptWidget getWidget(Context ctx, long mWidgetId) {
        SMWidgetDB me = new SMWidgetDB(ctx);
        SQLiteDatabase db = me.getWritableDatabase();

        Cursor c = db.rawQuery(" SELECT * FROM Widgets WHERE id=" + mWidgetId, null);
        int num = c.getCount();
        configScriptWidget aux;
        if (num <= 0)
            aux = null;
        else {
            if (c.moveToFirst()) {
                // The script is looked up in the provider of the package stored with the widget.
                configScript aux2 = configScript.getScript(ctx, c.getString(IDX_PAQUETE), c.getInt(IDX_SCRIPTID));
                if (aux2 == null)
                    aux = null;
                else
                    aux = new configScriptWidget(aux2, c.getInt(IDX_FLAGS));
            }
            else
                // No llego ningún registro. Esto es imposible
                throw new RuntimeException("No registers??");
        }

        c.close();
        db.close();

        return aux;
    }

    public static class configScriptWidget {
        public configScriptWidget(configScript script, int flags) {
            this.script = script;
            this.flags = flags;
        }

        /**
         * Bit 0 of flags marks a background widget, so flags 3 gives isBackground true and flags 2
         * gives false.
         */
        public static final int FLG_BACKGROUND = 0x01;

        public final configScript script;
        final int flags;

        public boolean isBackground() {
            return (flags & FLG_BACKGROUND) != 0;
        }
    }

    /** Clase de configuracion de un Script */
    public static class configScript {
        // Indices de columnas
        private static final int IDX_ID = 0,
                IDX_NAME = 1,
                IDX_ALIAS = 2,
                IDX_FLAGS = 3,
                IDX_ARGS = 4,
                IDX_PARENT = 5,
                IDX_FAVORITEINDEX = 6,
                IDX_ISDIRECTORY = 7;

        // ejecución como root (superusuario)
        private static final int RUN_AS_ROOT = 0x01;

        // Flags
        private static final int RUN_AT_NETWORK = 0x02;
        /**
         * Each flag is a distinct bit, so several can combine in one int. For example, 0x09 means
         * run as root plus run at boot.
         */
        private static final int RUN_AT_BOOT = 0x08;

        // Favoritos
        private static final int FAVORITE = 0x04;

        // Flag para saber si es ejecutable o no
        private static final int IS_EXECUTABLE = 0x10;

        // Parametros del script
        public final long id;
        private int flags;
        private String args;
        private String myname;
        private String alias;
        private String parent;
        private int favoriteIndex;
        private boolean isDirectory;

        public configScript(long id, String name, String alias, int flags,
                            String arg, String parent, int favoriteIndex,
                            boolean isDirectory) {
            this.id = id;
            this.flags = flags;
            this.args = arg;
            this.myname = name;
            this.alias = alias;
            this.parent = parent;
            this.favoriteIndex = favoriteIndex;
            this.isDirectory = isDirectory;
        }

        /** Obtener un Script de un paquete y su id concretos.
         * Si no lo encuentra devuelve null.
         * */
        static configScript getScript(Context ctx, String packageName, long scriptId){
            // The projection "*" makes the IDX_ constants depend on the provider's column order.
            String[] columns = { "*" };
            ContentResolver resolver = ctx.getContentResolver();
            String uriScripts = "content://" + packageName + ".dataprovider/Scripts";
            Uri myUriScripts = Uri.parse(uriScripts);

            // query can return null, for example when no provider answers for that package, and
            // the checks below treat that case as "not found".
            Cursor c = resolver.query(myUriScripts, columns, "id=" + scriptId, null, null);
            configScript script = null;
            if(c != null && c.getCount() > 0) {
                // A script id must match exactly one row; more than one row is treated as an error
                // rather than silently choosing one.
                if (c.getCount() > 1 || !c.moveToFirst())
                    throw new RuntimeException("Unexpected");
                script = new configScript(c.getLong(IDX_ID),
                            c.getString(IDX_NAME), c.getString(IDX_ALIAS),
                            c.getInt(IDX_FLAGS), c.getString(IDX_ARGS),
                            c.getString(IDX_PARENT), c.getInt(IDX_FAVORITEINDEX),
                            c.getInt(IDX_ISDIRECTORY) != 0);
            }
            if (c != null)
                c.close();
            return script;
        }

        /**
         * With flags 0x05 this is true, because bit 0x01 is set, while 0x04 alone gives false.
         */
        public boolean getRunAsRoot() { return (flags & RUN_AS_ROOT) != 0; }
        public String getAlias() { return alias; }
    }
}
