/*
 * Replaces an Android context menu with a cancelable dialog that shows one button per entry.
 * PrepareDialog copies the id and title of every item in the given menu into mItems, empties that
 * menu and shows the dialog. When the dialog appears, a new lvAdapter binds mItems to the list.
 * Extra entries can be appended with addMenuItem before PrepareDialog runs. Pressing a row's
 * button passes the listener from setonMenuListener a MenuItem that carries only that entry's id,
 * then dismisses the dialog; with no listener the press does nothing.
 */
package pt.elsif.autil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class ContextMenuDialog extends Dialog {

	private Context mctx;
	private ListView lvItems;
	/**
	 * Replaced by a new adapter each time the dialog is shown, so the list always reads the
	 * current mItems.
	 */
	private lvAdapter mAdapter;
	/**
	 * Entries shown as rows, read by the adapter when it binds. It is never cleared, so items from
	 * addMenuItem and from every PrepareDialog call accumulate in insertion order.
	 */
	private ArrayList<mnuItem> mItems;
	
	/**
	 * Receives the chosen item; while null, row buttons do nothing and the dialog stays open.
	 */
	private onMenuSel mSelMenuListener;

	public interface onMenuSel {
		public void onMenu(MenuItem MenuItem);
	}

	public void setonMenuListener(onMenuSel listener) {
		mSelMenuListener = listener;
	}

	/**
	 * Only sets up empty state, a title and cancel behaviour; the list view is created and the
	 * dialog shown only by PrepareDialog.
	 */
	public ContextMenuDialog(Context context, String DialogTitle) {
		super(context);	

		mctx = context;
		mItems = new ArrayList<mnuItem>();
		mAdapter = new lvAdapter();
		mSelMenuListener = null;
		setTitle(DialogTitle);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * On the dialog path it returns the same menu object with its items and header cleared, while
	 * the entries live on in this dialog.
	 */
	public ContextMenu PrepareDialog(ContextMenu menu) {
		int i;	
		lvItems = new ListView(mctx);	
		// Keeps only the major number of the release string: "6.0.1" becomes "6" and takes the
		// early return, while "10" has no dot and is used as is.
		String versao = Build.VERSION.RELEASE;
		if (versao.contains(".")) {
			versao = versao.substring(0, versao.indexOf('.'));
		}		
		// below major version 7 the original context menu is left untouched
		if (Integer.valueOf(versao) < 7) {
			return menu;
		}		
		addContentView(lvItems, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Gives the list a height of 100 pixels even when it has no rows.
		lvItems.setMinimumHeight(100);
		
		android.content.DialogInterface.OnShowListener onShow = new DialogInterface.OnShowListener() {			
			@Override
			public void onShow(DialogInterface dialog) {
				// Binding happens at show time, after the loop below has filled mItems.
				mAdapter = new lvAdapter();
				lvItems.setAdapter(mAdapter);
			}			
		}; 	
		setOnShowListener(onShow);
		
		// Copies each entry's id (not its index) and title; the id later comes back through
		// getItemId.
		for (i = 0; i < menu.size(); i++) {
			mnuItem mnuItem = new pt.elsif.autil.ContextMenuDialog.mnuItem();
			mnuItem.menuPosition = menu.getItem(i).getItemId();
			mnuItem.menuText = menu.getItem(i).getTitle().toString();
			mItems.add(mnuItem);
		}
		menu.clear();
		menu.clearHeader();
		show();
		return menu;
	}

	/**
	 * Appends an entry after any already present, keeping duplicates; menuPosition becomes the id
	 * passed back on selection.
	 */
	public void addMenuItem(int menuPosition, String menuText) {
		mnuItem mnuItem = new pt.elsif.autil.ContextMenuDialog.mnuItem();
		mnuItem.menuPosition = menuPosition;
		mnuItem.menuText = menuText;
		mItems.add(mnuItem);
	}

	/**
	 * Serves mItems directly, one row per entry; getItemId returns the row index, not the stored
	 * menu id.
	 */
	private class lvAdapter extends BaseAdapter {
		

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates contextmenudialog_row only
			// otherwise; the button is rebound every time so a recycled row shows its new entry.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.contextmenudialog_row, null);
			}
			Button but = (Button) v.findViewById(R.id.butRowMenuItem);
			// The id rides in the button tag as a boxed Integer and is parsed back from its string
			// form on click.
			but.setTag(mItems.get(position).menuPosition);
			but.setText(mItems.get(position).menuText);
			
			but.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Captured by the anonymous MenuItem below as the value of its getItemId.
					final int ret = Integer.valueOf(v.getTag().toString());
					if (mSelMenuListener != null) {
						// minimal MenuItem that only carries the selected item id
						MenuItem item = new MenuItem() {

							@Override
							public int getItemId() {								
								return ret;
							}

							@Override
							public boolean collapseActionView() {
								return false;
							}

							@Override
							public boolean expandActionView() {
								return false;
							}

							@Override
							public ActionProvider getActionProvider() {
								return null;
							}

							@Override
							public View getActionView() {
								return null;
							}

							@Override
							public char getAlphabeticShortcut() {
								return 0;
							}

							@Override
							public int getGroupId() {
								return 0;
							}

							@Override
							public Drawable getIcon() {
								return null;
							}

							@Override
							public Intent getIntent() {
								return null;
							}

							@Override
							public ContextMenu.ContextMenuInfo getMenuInfo() {
								return null;
							}

							@Override
							public char getNumericShortcut() {
								return 0;
							}

							@Override
							public int getOrder() {
								return 0;
							}

							@Override
							public SubMenu getSubMenu() {
								return null;
							}

							@Override
							public CharSequence getTitle() {
								return null;
							}

							@Override
							public CharSequence getTitleCondensed() {
								return null;
							}

							@Override
							public boolean hasSubMenu() {
								return false;
							}

							@Override
							public boolean isActionViewExpanded() {
								return false;
							}

							@Override
							public boolean isCheckable() {
								return false;
							}

							@Override
							public boolean isChecked() {
								return false;
							}

							@Override
							public boolean isEnabled() {
								return false;
							}

							@Override
							public boolean isVisible() {
								return false;
							}

							// Setters return null rather than the item, so callers cannot chain
							// calls on it.
							@Override
							public MenuItem setActionProvider(ActionProvider actionProvider) {
								return null;
							}

							@Override
							public MenuItem setActionView(int resId) {
								return null;
							}

							@Override
							public MenuItem setActionView(View view) {
								return null;
							}

							@Override
							public MenuItem setAlphabeticShortcut(char alphaChar) {
								return null;
							}

							@Override
							public MenuItem setCheckable(boolean checkable) {
								return null;
							}

							@Override
							public MenuItem setChecked(boolean checked) {
								return null;
							}

							@Override
							public MenuItem setEnabled(boolean enabled) {
								return null;
							}

							@Override
							public MenuItem setIcon(Drawable icon) {
								return null;
							}

							@Override
							public MenuItem setIcon(int iconRes) {
								return null;
							}

							@Override
							public MenuItem setIntent(Intent intent) {
								return null;
							}

							@Override
							public MenuItem setNumericShortcut(char numericChar) {
								return null;
							}

							@Override
							public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
								return null;
							}

							@Override
							public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
								return null;
							}

							@Override
							public MenuItem setShortcut(char numericChar, char alphaChar) {
								return null;
							}

							@Override
							public void setShowAsAction(int actionEnum) {
								
							}

							@Override
							public MenuItem setShowAsActionFlags(int actionEnum) {
								return null;
							}

							@Override
							public MenuItem setTitle(CharSequence title) {
								return null;
							}

							@Override
							public MenuItem setTitle(int title) {
								return null;
							}

							@Override
							public MenuItem setTitleCondensed(CharSequence title) {
								return null;
							}

							@Override
							public MenuItem setVisible(boolean visible) {
								return null;
							}
						
						};
						
						// The listener runs before dismiss, while the dialog is still showing.
						mSelMenuListener.onMenu(item);
						dismiss();
					}					
				}
			});
			return v;
		}		
	}

	/**
	 * Holder for one row: menuPosition carries a menu item id and menuText the button label,
	 * defaulting to 0 and empty.
	 */
	private class mnuItem {
		int menuPosition = 0;
		String menuText = "";
	}
}
