/*
 * Stand-in for the companion app's script list, content://PACKAGE.dataprovider/Scripts: the
 * companion (os.tools.scriptmanager, paid edition os.tools.scriptmanagerpro) is not part of this
 * project. Its scripts are rows of an SQLite table in memory; query runs the caller's selection over
 * them, with the columns in the companion's order.
 */
package os.tools.smwidgets.stubs;

public class CompanionScriptsProvider extends TableProvider {
	public CompanionScriptsProvider() {
		super("Scripts", "id INTEGER PRIMARY KEY, name TEXT, alias TEXT, flags INTEGER, args TEXT, parent TEXT, "
				+ "favoriteIndex INTEGER, isDirectory INTEGER");
	}
}
