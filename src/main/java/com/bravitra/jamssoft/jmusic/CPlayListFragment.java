/*
 * Shows the playlist in a CPlayListListView backed by a CMyPlayListAdapter and turns touches into
 * playlist edits or playback. onCreateView wires everything up and must run before the other
 * methods, because they read the listView and buttons it sets. A tap plays the row's file, or
 * flips its check in selection mode. A long press toggles a check and switches selection mode, and
 * the remove, clear and cancel buttons edit the selection or leave it. On SDK 12 and above rows
 * can also be swiped away. Row animations are turned off while a fling runs and while the fragment
 * is paused.
 */
package com.bravitra.jamssoft.jmusic;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.evlavan.android.CJAndroid;
import com.evlavan.ext.SwipeDismissListViewTouchListener;

public class CPlayListFragment extends Fragment implements AbsListView.OnScrollListener, SwipeDismissListViewTouchListener.DismissCallbacks {
    CPlayListListView listView;

    private Button clearButton;
    private Button removeButton;

    private Button cancelSelectButton;

    /**
     * Set once in the constructor. It decides whether swipe-to-dismiss is installed and, because
     * the fragment is registered as the scroll listener only in that case, whether the fling
     * handling below runs at all.
     */
    private boolean supportsSwipeDelete = false;

    public CPlayListFragment() {
        supportsSwipeDelete = CJAndroid.GetSdkVersion() >= 12;
        new StringBuilder("constructor support swipe delete = ").append(supportsSwipeDelete ? "yes" : "no");
    }

    /**
     * Re-applies item state only to the child views currently on screen, through the adapter's
     * updateItemState; nothing is rebound.
     */
    public final void refreshVisibleItems() {
        int itemCount = listView.getChildCount();
        CMyPlayListAdapter adapter = (CMyPlayListAdapter)listView.getAdapter();

        for(int i = 0 ;i < itemCount;i++) {
            adapter.updateItemState( listView.getChildAt(i) );
        }
    }

    /**
     * Stores the mode in the adapter and enables the remove and cancel buttons only while the mode
     * is on. With refreshItems false the caller must redraw the rows itself, as toggleSelection
     * does with refreshVisibleItems.
     */
    public final void setSelectionMode(boolean value, boolean refreshItems) {
        CMyPlayListAdapter adapter = (CMyPlayListAdapter)listView.getAdapter();

        if ( adapter.selectionMode != value ) {
            adapter.selectionMode = value;
        }
        removeButton.setEnabled(value);
        cancelSelectButton.setEnabled(value);

        if ( refreshItems) adapter.notifyDataSetChanged();
    }

    // SwipeDismissList
    SwipeDismissListViewTouchListener swipeListener = null;;

    // SwipeDismissList
    boolean isFlinging = false;
    /**
     * Built from swipeListener in onCreateView, and only when swipe delete is supported; the
     * supportsSwipeDelete checks below keep it from being used while it is null.
     */
    AbsListView.OnScrollListener scrollListener = null;
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only when requested.
        if (supportsSwipeDelete) {
            // Forwards to the swipe helper's own scroll listener, because the fragment, not that
            // helper, is the listener registered on the list.
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        CPlayListListView listView = (CPlayListListView)view;

        // Only when requested.
        if (supportsSwipeDelete) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }

        // isFlinging makes each fling call setItemsActive(false) once and the following idle state
        // call setItemsActive(true) once, so the list view's lock count returns to where it
        // started. Touch scrolling leaves the rows active.
        switch (scrollState)
        {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if ( isFlinging ) {
                    isFlinging = false;
                    listView.setItemsActive(true);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                if ( !isFlinging ) {
                    isFlinging = true;
                    listView.setItemsActive(false);
                }

                break;
        }
    }

    @Override
    public void onDismiss(int[] dismissedIndexes) {
        // Removes each dismissed index from the adapter in the order given, then reloads the
        // playlist and redraws the whole list.
        CMyPlayListAdapter adapter = (CMyPlayListAdapter)listView.getAdapter();

        for ( int i=0; i < dismissedIndexes.length; i++ ) {
            adapter.removeItem( dismissedIndexes[i] );
        }
        adapter.reloadPlayList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips the check on one row and sets selection mode to that row's new state: checking a row
     * turns the mode on, and unchecking turns it off even if other rows stay checked. The visible
     * rows are then refreshed in place. A null adapter is logged and swallowed, and the method
     * always returns true, so a long press is reported as handled.
     */
    protected final boolean toggleSelection(int index) {
        CMyPlayListAdapter adapter =(CMyPlayListAdapter)listView.getAdapter();
        try {
            if ( adapter != null ) {
                if ( adapter.isChecked(index) ) {
                    adapter.setChecked(index, false);
                    setSelectionMode(false, false);
                }
                else {
                    adapter.setChecked(index, true);
                    setSelectionMode(true, false);
                }
                refreshVisibleItems();
            }
            else {
                throw new Exception("adapter is null");
            }
        }
        catch (Exception e) {
            Log.e("CPlayListFragment", e.getMessage());
        }

        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.playlist_fragment, container, false);

        listView = (CPlayListListView) rootView.findViewById(R.id.playlist);
        removeButton = (Button) rootView.findViewById(R.id.remove_button);
        clearButton = (Button) rootView.findViewById(R.id.clear);
        cancelSelectButton = (Button) rootView.findViewById(R.id.cancel_select_button);

        listView.setScrollingCacheEnabled(false);

        removeButton = (Button) rootView.findViewById(R.id.remove_button);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CMyPlayListAdapter adapter = (CMyPlayListAdapter) listView.getAdapter();

                // Outside selection mode this button enters it. In selection mode it deletes the
                // checked rows and shows a count, for example "1 item deleted" or "3 items
                // deleted", then leaves the mode. Either way the list is fully redrawn.
                if ( adapter.selectionMode )  {
                    int deletedCount = adapter.removeCheckedItems();
                    if ( deletedCount > 0 ) {

                        String deletedString;
                        deletedString = String.format("%d item%s deleted", deletedCount, deletedCount > 1 ? "s" : "");
                        Toast toast = Toast.makeText(getActivity(), deletedString, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    // change mode to normal
                    setSelectionMode(false, true);
                } else {
                    setSelectionMode(true, true);
                }
            }
        });

        // The adapter gets the current content path and play status before it is attached. Because
        // the variable is typed CMyPlayListAdapter, listView.setAdapter picks the overload that
        // releases any previous adapter.
        CMyPlayListAdapter adapter = new CMyPlayListAdapter(getActivity());

        MyApplication mainApp = (MyApplication)getActivity().getApplication();
        adapter.currentFileName = mainApp.cmdGetCurrentContentPath();
        adapter.playStatus = mainApp.cmdGetPlayStatus();

        listView.setAdapter(adapter);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(getContext());
                // The dialog cannot be dismissed by back or an outside touch. Only "Yes" clears
                // the playlist and leaves selection mode; "Cancel" does nothing.
                builder.setMessage("Clear All?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CMyPlayListAdapter adapter = (CMyPlayListAdapter) listView.getAdapter();
                                adapter.removeAll();

                                // change mode to normal
                                setSelectionMode(false, true);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        cancelSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectionMode(false, true);
            }
        });

        // Swipedismiss
        if( supportsSwipeDelete )
        {
            // The touch listener performs the swipe and calls back onDismiss. Its inner scroll
            // listener is created from it and fed through this fragment, which is registered as
            // the list's scroll listener so it can track flings as well.
            swipeListener = new SwipeDismissListViewTouchListener(listView, this);

            scrollListener = swipeListener.new SwipeDismissScrollListener();
            listView.setOnTouchListener(swipeListener);
            listView.setOnScrollListener(this);
        }


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return toggleSelection(position);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CPlayListFragment listFragment = CPlayListFragment.this;
                CMyPlayListAdapter adapter = (CMyPlayListAdapter) listFragment.listView.getAdapter();
                // In selection mode the check is flipped directly in checkedStates after a bounds
                // check, errors are logged rather than raised, and only the tapped row is redrawn.
                // Otherwise the row's ViewHolder tag supplies the file name, which is passed to
                // cmdPlayContent with 0.
                if (adapter.selectionMode) {
                    try {
                        if (adapter.checkedStates != null) {
                            if (position >= 0 && position < adapter.checkedStates.length) {
                                adapter.checkedStates[position] = !adapter.checkedStates[position];
                            } else {
                                throw new Exception("invalid index");
                            }
                        } else {
                            throw new Exception("checkStatus is null");
                        }
                    } catch (Exception e) {
                        Log.e("CPlayListFragment", e.getMessage());
                    }
                    adapter.updateItemState(view);
                } else {
                    CMyPlayListAdapter.ViewHolder holder = (CMyPlayListAdapter.ViewHolder) view.getTag();
                    MyApplication mainApp = (MyApplication) listFragment.getContext().getApplicationContext();
                    mainApp.cmdPlayContent(holder.fileName, 0);
                }
            }
        });
        // Starts in normal mode with the remove and cancel buttons disabled; no redraw is needed
        // because the adapter was just attached.
        setSelectionMode(false, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Releases the adapter when the fragment leaves its activity. This reads listView, so it
        // relies on onCreateView having run.
        CMyPlayListAdapter adapter = ((CMyPlayListAdapter)listView.getAdapter());
        if ( adapter != null ) {
            adapter.release();
        }
        super.onDetach();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops text animation on the visible rows while the fragment is paused, and onResume
        // restarts it; each null case is logged rather than thrown.
        if(this.listView != null) {
            CMyPlayListAdapter adapter = (CMyPlayListAdapter)listView.getAdapter();
            if ( adapter != null ) {
                for(int i = 0;i < listView.getChildCount() ;i++) {
                    View item = listView.getChildAt(i);
                    if(null != item ) {
                        CMyPlayListAdapter.ViewHolder holder = (CMyPlayListAdapter.ViewHolder)item.getTag();
                        holder.textView.setAnimating(false);
                    }
                    else {
                        Log.e("CPlayListFragment", String.format("item[%d] is null why??", i));
                    }
                }
            }
            else {
                Log.e("CPlayListFragment", "adapter is null");
            }
        }
        else {
            Log.e("CPlayListFragment", "listview is null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause by restarting text animation on whichever rows are visible now.
        if ( this.listView != null ) {
            CMyPlayListAdapter adapter =(CMyPlayListAdapter)listView.getAdapter();
            if ( adapter != null ) {
                for(int i = 0; i < listView.getChildCount();i++) {
                    View item = listView.getChildAt(i);
                    if ( null != item ) {
                        CMyPlayListAdapter.ViewHolder holder = (CMyPlayListAdapter.ViewHolder)item.getTag();
                        holder.textView.setAnimating(true);
                    } else {
                        Log.e("CPlayListFragment", String.format("item[%d] is null why??", i));
                    }
                }
            } else {
                Log.e("CPlayListFragment", "adapter is null");
            }
        } else {
            Log.e("CPlayListFragment", "listview is null");
        }
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
