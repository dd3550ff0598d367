/*
 * A dialog that lets the user choose which storage folders the song scanner uses. initVars marks
 * the available storage roots as selected, or as holding a selected subfolder, from the saved
 * config, and initViews shows them in a flat adapter list. Expanding a folder lists its
 * subdirectories on a background task and inserts them into the list at the parent's adapter
 * index. A selection change spreads down through loaded children and back up through every
 * ancestor. The done button gathers the whole loaded tree, keeps selected folders not nested in
 * another kept one, saves them, reports them to the listener and dismisses.
 */
package com.jallevia.app.x.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.XAdapter;
import com.jallevia.app.x.adapter.holder.MusicFolderHolder;
import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.setting.SongScannerConfig;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.FileUtil;
import com.jallevia.app.x.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicFolderDialog extends BottomDialogFragment implements XViewHolder.OnViewHolderClickListener {
	public static final String TAG = "MusicFolderDialog";

	private List<FolderItem> mFolderItems;
	private RecyclerView mRecyclerView;
	private XAdapter mXAdapter;
	private View mIbDone;
	/**
	 * Every folder whose children were appended is added here; a HashSet keeps each folder once.
	 */
	private Set<FolderItem> mCacheItems = new HashSet<>();
	/**
	 * Holds the latest child-folder load so a new one can cancel it.
	 */
	private AsyncTask<Void, Void, List<FolderItem>> mLoader;
	private OnMusicFolderChanged mOnMusicFolderChanged;

	@Override
	public int getLayoutId() {
		return R.layout.dialog_music_folder;
	}

	@Override
	protected void initVars() {
		super.initVars();
		SongScannerConfig songScannerConfig = Setting.getInstance().getSongScannerConfig();
		// Without a scanner config there are no roots to show, so the dialog closes at once.
		if (songScannerConfig == null) {
			dismissAllowingStateLoss();
			return;
		}

		mFolderItems = new ArrayList<>();

		List<FolderItem> selectedFolder = songScannerConfig.getMusicFolders();
		// With nothing saved, every root starts selected; otherwise each root is matched against
		// the saved paths.
		boolean hasSavedSelected = Util.isListValid(selectedFolder);
		List<FolderItem> availableFolders = songScannerConfig.getAvailableStoragePath();

		if (Util.isListValid(availableFolders)) {
			for (FolderItem availableFolder : availableFolders) {
				if (hasSavedSelected) {
					for (FolderItem folderItem : selectedFolder) {
						// The first saved path that decides stops the scan. Saved "/s/a" and root
						// "/s/a" selects the root; saved "/s/a/Music" only marks "/s/a" as having
						// a selected child.
						if (folderItem.getPath().equals(availableFolder.getPath())) {
							availableFolder.setSelected(true);
							break;
						} else if (folderItem.getPath().startsWith(availableFolder.getPath())) {
							availableFolder.setHasChildFolderSelected(true);
							break;
						}
					}
				} else {
					availableFolder.setSelected(true);
				}
			}
		}

		mFolderItems.addAll(availableFolders);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mIbDone = findViewById(R.id.ib_done);
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
		// Turns off the crossfade for changed rows, so the many notifyItemChanged calls redraw
		// rows in place.
		itemAnimator.setSupportsChangeAnimations(false);
		mRecyclerView.setItemAnimator(itemAnimator);
		mXAdapter = new XAdapter();
		mXAdapter.setOnViewHolderClickListener(this);
		mXAdapter.setEmptyItem(new XEmptyItem(getString(R.string.msg_warning_no_sd_card)));
		mXAdapter.setItems(mFolderItems);
		mRecyclerView.setAdapter(mXAdapter);
	}

	@Override
	protected void applyTheme(XTheme theme) {
		super.applyTheme(theme);
		// The theme goes to the done button's parent group, so its siblings are themed too.
		if (theme != null && mIbDone.getParent() != null) {
			XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) mIbDone.getParent());
		}
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		mIbDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled until the save finishes or is refused, so repeated taps do not start
				// several saves.
				view.setEnabled(false);
				requestSyncNewMusicFolder();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null source starts no task, so the roots stay as prepared in initVars.
		startCheckingFolder(null);
	}

	@Override
	public void onHolderClicked(View v, XViewHolder holder) {
		if (holder instanceof MusicFolderHolder) {
			FolderItem folderItem = (FolderItem) holder.getItemData();
			switch (v.getId()) {
				case R.id.layout_content:
					// Expand or load child folder
					if (folderItem.isHasFolderChild()) {
						expandOrLoadFolderItems(folderItem);
					} else {
						singleFolderClicked(folderItem);
					}
					break;
				case R.id.chk_box_selected:
					if (folderItem.isHasFolderChild()) {
						// The checkbox of a folder with subfolders flips it and every loaded
						// descendant to the same new state.
						selectAllFolderItems(folderItem, !folderItem.isSelected());
						recheckParentFoldersWhenChildChanged(folderItem);
					} else {
						singleFolderClicked(folderItem);
					}
					break;
			}
		}
	}

	private void expandOrLoadFolderItems(FolderItem folderItem) {
		// Taps are ignored while this folder's children are loading. Cached children only toggle
		// expansion; without them (null or empty) a load starts.
		if (!folderItem.isUpdating()) {
			if (Util.isListValid(folderItem.getTempChildList())) {
				boolean expanding = folderItem.isExpanding();
				folderItem.setExpanding(!expanding);
				if (expanding) {
					removeChildFolders(folderItem);
				} else {
					appendChildFolders(folderItem, folderItem.getTempChildList());
				}
			} else {
				startCheckingFolder(folderItem);
			}
		}
	}

	/**
	 * Sets the folder and each loaded descendant to select, redraws each, then lets the folder
	 * recompute its child-selection flag. Children without loaded children are set only in the
	 * loop.
	 */
	private void selectAllFolderItems(FolderItem folderItem, boolean select) {
		folderItem.setSelected(select);
		mXAdapter.notifyItemChanged(folderItem);
		if (Util.isListValid(folderItem.getTempChildList())) {
			for (FolderItem item : folderItem.getTempChildList()) {
				item.setSelected(select);
				mXAdapter.notifyItemChanged(item);
				if (Util.isListValid(item.getTempChildList())) {
					selectAllFolderItems(item, select);
				}
			}
			folderItem.recheckChildFolderSelection();
		}
	}

	/**
	 * Flips one folder and then refreshes its ancestors.
	 */
	private void singleFolderClicked(FolderItem folderItem) {
		folderItem.setSelected(!folderItem.isSelected());
		mXAdapter.notifyItemChanged(folderItem);
		recheckParentFoldersWhenChildChanged(folderItem);
	}

	/**
	 * Walks up to the root: each parent recomputes its child-selection state from its children and
	 * is redrawn.
	 */
	private void recheckParentFoldersWhenChildChanged(FolderItem item) {
		if (item.getParent() != null) {
			item.getParent().recheckChildFolderSelection();
			mXAdapter.notifyItemChanged(item.getParent());
			recheckParentFoldersWhenChildChanged(item.getParent());
		}
	}

	/**
	 * Only one child load runs at a time; starting another cancels the previous one, whose folder
	 * then drops its updating flag.
	 */
	private void startCheckingFolder(final FolderItem source) {
		if (source != null) {
			if (mLoader != null && !mLoader.isCancelled()) {
				mLoader.cancel(true);
			}

			mLoader = new AsyncTask<Void, Void, List<FolderItem>>() {

				@Override
				protected void onPreExecute() {
					source.setUpdating(true);
					mXAdapter.notifyItemChanged(source);
				}

				@Override
				protected List<FolderItem> doInBackground(Void... params) {
					return loadChildFolderItems(source);
				}

				@Override
				protected void onCancelled() {
					source.setUpdating(false);
					mXAdapter.notifyItemChanged(source);
				}

				@Override
				protected void onPostExecute(List<FolderItem> folderItems) {
					// Skips all updates once the dialog is detached, leaving the flag and child
					// list as they were.
					if (isAdded()) {
						source.setUpdating(false);
						source.setTempChildList(folderItems);
						// Children are inserted only for a root or a folder whose parent is still
						// expanded; if the parent collapsed meanwhile, they stay cached for the
						// next expand.
						if (source.getParent() == null || source.getParent().isExpanding()) {
							source.setExpanding(Util.isListValid(folderItems));
							appendChildFolders(source, folderItems);
						}
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Runs on the loader's background thread. Returns null for an unreadable folder and an empty
	 * list when it has no subdirectories.
	 */
	private List<FolderItem> loadChildFolderItems(FolderItem src) {
		List<FolderItem> items = null;
		File file = new File(src.getPath());
		if (!file.canRead()) {
			return null;
		}

		items = new ArrayList<>();
		File[] files = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		FolderItem item;
		// Read here so that a saved selection deeper in the tree is restored as folders are
		// loaded.
		List<FolderItem> savedFolderItems = Setting.getInstance().getSongScannerConfig().getMusicFolders();
		if (files != null && files.length > 0) {
			for (File file1 : files) {
				item = new FolderItem();
				item.setParent(src);
				item.setPath(file1.getAbsolutePath());
				item.setName(file1.getName());
				item.setHasFolderChild(FileUtil.isFileHasFolder(file1));
				item.setLevel(src.getLevel() + 1);
				// A child starts selected when its selected parent accepts it through
				// isChildSelected, or when the saved list contains it by FolderItem equality.
				item.setSelected((src.isSelected() && src.isChildSelected(item)) ||
				                 (Util.isListValid(savedFolderItems) && savedFolderItems.contains(item)));
                item.checkHasChildFolderSelected(savedFolderItems);
				items.add(item);
			}
		}

		return items;
	}

	private void removeChildFolders(FolderItem item) {
		// Collapse all expanded child folders
		if (Util.isListValid(item.getTempChildList())) {
			for (FolderItem folderItem : item.getTempChildList()) {
				removeChildFolders(folderItem);
			}
		}

		mXAdapter.removeItems(item.getTempChildList());
		item.setExpanding(false);
		mXAdapter.notifyItemChanged(item);
	}

	private void appendChildFolders(FolderItem item, List<FolderItem> childs) {
		item.setTempChildList(childs);
		mCacheItems.add(item);
		mXAdapter.notifyItemChanged(item);
		// Children go in at the index the adapter returns for the parent, after the parent row is
		// redrawn.
		mXAdapter.addItems(childs, mXAdapter.findItemIndex(item));
	}

    /**
     * True as soon as any folder, including cached children of collapsed branches, is selected;
     * false for a null or empty list.
     */
    private boolean isMusicFolderChanged(List<? extends IAdaptableItem> src) {
        if (Util.isListValid(src)) {
            for (IAdaptableItem adaptableItem : src) {
                if (adaptableItem instanceof FolderItem) {
                    if (((FolderItem) adaptableItem).isSelected()) {
                        return true;
                    }

	                boolean checkChild = isMusicFolderChanged(((FolderItem) adaptableItem).getTempChildList());
	                if (checkChild) {
		                return true;
	                }
                }
            }
        }

        return false;
    }

	private void requestSyncNewMusicFolder() {
        // Saving an empty selection is refused with a message, and the button is re-enabled for
        // another try.
        if (!isMusicFolderChanged(mXAdapter.getItems())) {
            showPinnedSnackBar(getString(R.string.msg_music_folder_not_selected));
	        mIbDone.setEnabled(true);
            return;
        }

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				List<FolderItem> selectedItems = new ArrayList<>();
				// The whole tree, also the folders of collapsed branches that the adapter no longer
				// holds.
				List<FolderItem> items = new ArrayList<>();
				addTree(mFolderItems, items);
				FolderItem folderItem;
				// Tree order puts a parent before its children, so a selected child whose path
				// lies inside an already-kept path is dropped; "/a/music2" is not inside "/a/music".
				for (int i = 0; i < items.size(); i++) {
					folderItem = items.get(i);
					if (folderItem.isSelected()) {
						boolean contained = false;
						for (FolderItem item : selectedItems) {
							if (folderItem.getPath().startsWith(item.getPath() + File.separator)) {
								contained = true;
							}
						}
						if (!contained) {
							selectedItems.add(folderItem);
						}
					}
				}

				// The saved list is replaced in memory; it is written to storage only while
				// attached, since saving needs the context.
				Setting.getInstance().getSongScannerConfig().setMusicFolders(selectedItems);
				if (isAdded()) {
					Setting.getInstance().saveSetting(getContext());
				}

				return Boolean.TRUE;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				// The listener gets the list just stored in the config, and the dialog then
				// closes.
				if (isAdded() && aBoolean) {
					mIbDone.setEnabled(true);
					if (mOnMusicFolderChanged != null) {
						mOnMusicFolderChanged.onChanged(Setting.getInstance()
						                                        .getSongScannerConfig()
						                                        .getMusicFolders());
					}

					dismissAllowingStateLoss();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Pre-order walk: each folder is added before its loaded children, which the dedup loop above
	 * relies on.
	 */
	private void addTree(List<FolderItem> src, List<FolderItem> out) {
		if (src != null) {
			for (FolderItem item : src) {
				out.add(item);
				addTree(item.getTempChildList(), out);
			}
		}
	}

	/**
	 * Receives the folder list saved when the user presses done.
	 */
	public interface OnMusicFolderChanged {
		void onChanged(List<FolderItem> folderItems);
	}
}
