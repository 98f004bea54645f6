/*
 * Shows the connections gathered from plugin replies as rows of name, URI text and small icon, in
 * the dialog built by SMWidgetsActivity. Rows are inflated once and reused through a ViewHolder
 * kept in the view tag. Each connectionInfo keeps both the small list icon and the original bitmap
 * used for the shortcut.
 */
package os.tools.smwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class UrisAdapter extends ArrayAdapter<UrisAdapter.connectionInfo> {
	
	/**
	 * Names R.id.name as the text view ArrayAdapter would fill, though getView does its own
	 * binding.
	 */
	public UrisAdapter(Context context, List<UrisAdapter.connectionInfo> objects) {
		super(context, R.layout.connection_list_item, R.id.name, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cView = convertView;
		ViewHolder holder;
		
		if (cView == null) {
			holder = new ViewHolder();
			
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cView = mInflater.inflate(R.layout.connection_list_item, parent, false);
			holder.name = (TextView) cView.findViewById(R.id.name);
			holder.conInfo = (TextView) cView.findViewById(R.id.coninfo);
			holder.icon = (ImageView) cView.findViewById(R.id.icon);
			cView.setTag(holder);
		} else {
			holder = (ViewHolder) cView.getTag();
		}
		
		connectionInfo ci = getItem(position);
		holder.item = ci;
		
		holder.name.setText(ci.name);
		holder.conInfo.setText(ci.uri.toString());
		holder.icon.setImageBitmap(ci.bmp);
		return cView;
	}
	
	private class ViewHolder {
		TextView	name;
		TextView	conInfo;
		ImageView	icon;
		connectionInfo item;
	}
	
	public static class connectionInfo implements Comparable<connectionInfo> {
		public final String	name;
		public final Uri	uri;
		public final Bitmap	bmp;
		protected Bitmap	bmpOrig;
		
		/**
		 * A null name becomes empty so compareTo and setText never see null. bmp must be non-null,
		 * since it is scaled to 22 by 22 for the list while bmpOrig keeps the original.
		 */
		public connectionInfo(String name, Uri uri, Bitmap bmp) {
			this.name = (name == null ? "" : name);
			this.uri = uri;
			this.bmp = Bitmap.createScaledBitmap(bmp, 22, 22, true);
			bmpOrig = bmp;
		}
		
		@Override
		public int compareTo(connectionInfo another) {
			String s = uri.getScheme();
			String so = another.uri.getScheme();
			if (s.equals(so)) {
				if (name.equals(another.name)) {
					return uri.compareTo(another.uri);
				} else {
					return name.compareTo(another.name);
				}
			} else {
				return s.compareTo(so);
			}
		}
	}
	
}
