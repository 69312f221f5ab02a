/*
 * afterViews builds a list adapter, wires the item tap and loads the relays. updateList asks
 * HWServiceManager in Both mode, and every answer, from the database or the device, goes through
 * setRelays, which rebuilds the adapter. A tap opens RelayDetailActivity_ for a result, and
 * RESULT_OK reloads the list, so edits show without leaving the page.
 */
package at.ekey.oem.gui.screens.homeviewpager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.ekey.oem.R;
import at.ekey.oem.data.Relay;
import at.ekey.oem.gui.base.BaseFragment;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.hwservice.handler.ResultListRelayHandler;
import at.ekey.oem.hwservice.service.HWService;
import at.ekey.oem.hwservice.service.HWServiceManager;

import java.util.List;

/**
 * Relays page of the administration: lists the relays with their type picture and switch time
 * and opens the relay details for a tapped one.
 */
public class RelaysFragment extends BaseFragment {

    /**
     * Request code that onActivityResult matches to reload after the detail screen.
     */
    private final int RELAY_DETAIL = 2;

    ListView mList;

    private ArrayAdapter<Relay> mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onOptionsItemSelected is never called.
        setHasOptionsMenu(true);
    }

    /**
     * The Up arrow leaves the administration, as on the scanner page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not checked, so any menu item reaching this fragment finishes the host
        // activity.
        getActivity().finish();
        return true;
    }

    protected void afterViews() {
        // The resource id 0 is never inflated because getView is overridden. convertView is
        // ignored, so each row gets a newly built cell.
        mListAdapter = new ArrayAdapter<Relay>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Relay relay = getItem(position);
                CommonListCell cell = new CommonListCell(getActivity(), relay.getImgResId(), relay.getName(),
                        getString(R.string.admin_relay_switchtime, relay.getSwitchTime()), false, null);
                cell.inflate();
                return cell;
            }
        };
        mList.setAdapter(mListAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped relay travels as an extra. Calling the fragment's
                // startActivityForResult sends the result to this fragment's onActivityResult.
                startActivityForResult(RelayDetailActivity_.intent(getActivity()).mRelay(mListAdapter.getItem(position)).get(), RELAY_DETAIL);
            }
        });

        // The adapter must exist before this call, because the callbacks write into mListAdapter.
        updateList();
    }

    private void updateList() {
        // In Both mode the database answer comes first and the device answer replaces it.
        HWServiceManager.getInstance().getRelays(new ResultListRelayHandler() {
            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                if (!handleBtError(ex)) {
                    handleUnknownError(ex);
                }
            }

            @Override
            protected void onDbResult(List<Relay> result) {
                super.onDbResult(result);
                setRelays(result);
            }

            @Override
            protected void onResult(List<Relay> result) {
                super.onResult(result);
                setRelays(result);
            }
        }, HWService.ServiceRqMode.Both);
    }

    /**
     * The admin relay (id 14) is no relay to edit, so it is left out.
     */
    private void setRelays(List<Relay> relays) {
        // Notification is off while clearing and adding, so the list redraws once, at
        // notifyDataSetChanged. For example, five relays with one of them id 14 give four rows and
        // one redraw.
        mListAdapter.setNotifyOnChange(false);
        mListAdapter.clear();
        for (Relay relay : relays) {
            if (relay.getId() != 14) {
                mListAdapter.add(relay);
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads, and a cancelled detail screen leaves the list as it is.
        if (requestCode == RELAY_DETAIL && resultCode == Activity.RESULT_OK) {
            updateList();
        }
    }
}
