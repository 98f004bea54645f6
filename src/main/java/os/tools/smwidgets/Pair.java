package os.tools.smwidgets;

/**
 * Clase para mantener el Widget y el Script unido de forma natural 
 */
class Pair { 
	/**
	 * Links one widget id to one script id.
	 */
	int wid_id;
	long script_id;
	
	public Pair(int wid_id, long script_id) {
		this.wid_id = wid_id;
		this.script_id = script_id;
	}
}
