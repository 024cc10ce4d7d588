/*
 * Lists server addresses chosen by the client build type and reconnects the client to whichever
 * one is checked. onCreate fetches the client instance from Jucore before setupServers reads
 * GetBuildType. Build type 0 finishes the screen, 2 or 3 shows the internal list and 1 shows the
 * external list. Checking a row disconnects and reconnects on port 443 to that address, records it
 * as the only selected server and shows it as the current server.
 */
package ws.cysano.im.ui.others;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;

public class ChooseServerActivity extends BaseActivity implements View.OnClickListener {

    public TextView curServerText;
    public Button closeButton;
    public ListView serverList;
    public ServerListAdapter serverAdapter;
    public IClientInstance clientInstance;
    /**
     * Build type from the client: 0 closes the screen, 1 selects externalServers, and 2 or 3
     * select internalServers.
     */
    public int buildType;

    /**
     * Used for build types 2 and 3.
     */
    public String[] internalServers = new String[]{"203.0.113.1",
            "203.0.113.2", "203.0.113.3", "203.0.113.4",
            "203.0.113.5", "203.0.113.6", "203.0.113.7",
            "203.0.113.8"};

    /**
     * Used for build type 1.
     */
    public String[] externalServers = new String[]{"203.0.113.9",
            "203.0.113.10", "203.0.113.11", "203.0.113.12"};

    /**
     * Cached in each row's tag so recycled rows skip the view lookups.
     */
    public class ServerRowHolder {
        public RelativeLayout rowLayout;
        public TextView nameText;
        public CheckBox checkBox;
    }

    public class ServerListAdapter extends BaseAdapter {
        /**
         * Holds at most one address, because checking a row clears it before adding.
         */
        public Set selectedServers;
        public LayoutInflater inflater;
        public String[] servers;

        public ServerListAdapter(Context context, String[] servers) {
            this.inflater = LayoutInflater.from(context);
            this.servers = servers;
            this.selectedServers = new HashSet();
        }

        @Override
        public int getCount() {
            return servers.length;
        }

        @Override
        public Object getItem(int position) {
            return servers[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given and otherwise inflates a row and attaches the shared check
         * listener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ServerRowHolder rowHolder;
            View rowView = convertView;
            if (null == rowView) {
                rowHolder = new ServerRowHolder();
                rowView = this.inflater.inflate(ResourceIdsGroupG.layout_choose_server_row, null);
                rowHolder.rowLayout = (RelativeLayout) rowView
                        .findViewById(ResourceIds2.choose_server_row_layout);
                rowHolder.nameText = (TextView) rowView
                        .findViewById(ResourceIds2.choose_server_name_tv);
                rowHolder.checkBox = (CheckBox) rowView
                        .findViewById(ResourceIds2.choose_server_check_box);
                rowHolder.checkBox
                        .setOnCheckedChangeListener(checkListener);
                rowView.setTag(rowHolder);
            } else {
                rowHolder = (ServerRowHolder) rowView.getTag();
            }

            String server = servers[position];
            // A recycled row stays checked, and is disabled, only when it is checked and its
            // server is the selected one, so the current choice cannot be unchecked. Every other
            // row is cleared and enabled. Clearing a checked row fires the listener with false,
            // which only refreshes the list.
            if (rowHolder.checkBox.isChecked()
                    && selectedServers.contains(server)) {
                rowHolder.checkBox.setEnabled(false);
            } else {
                rowHolder.checkBox.setChecked(false);
                rowHolder.checkBox.setEnabled(true);
            }
            rowHolder.nameText.setText(server);
            // The listener reads the address from this tag.
            rowHolder.checkBox.setTag(server);
            // Even and odd rows alternate background colours.
            if (position % 2 == 0) {
                rowHolder.rowLayout.setBackgroundResource(ResourceIds.acc_row_color);
            } else {
                rowHolder.rowLayout.setBackgroundResource(ResourceIds.acc_row_bk);
            }
            return rowView;
        }

        public CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                String server = (String) buttonView.getTag();
                // Only a check, never an uncheck, changes the selection and the connection.
                if (isChecked) {
                    selectedServers.clear();
                    selectedServers.add(server);
                    CMTracer.info("Choose server name", server);
                    curServerText.setText(server);
                    // Disconnects first so only the newly chosen server stays connected.
                    clientInstance.Disconnect();
                    clientInstance.Connect(server, 443);
                }
                // Refreshing makes getView clear the previously checked row.
                serverAdapter.notifyDataSetChanged();
            }
        };

    }

    private void initViews() {
        closeButton = (Button) findViewById(ResourceIds2.btn_close);
        closeButton.setOnClickListener(this);
        curServerText = (TextView) findViewById(ResourceIds2.choose_server_cur_server);
        serverList = (ListView) findViewById(ResourceIds2.choose_server_list);
    }

    private void setupServers() {
        String serverName = Jucore.getInstance().curServer;
        curServerText.setText(serverName);

        // check use internal server or external servers
        buildType = clientInstance.GetBuildType();
        // finish() does not end this method. With 0, neither branch below matches, so no adapter
        // is set.
        if (0 == buildType) {
            finish();
        }
        if (2 == buildType
                || 3 == buildType) {
            serverAdapter = new ServerListAdapter(this, internalServers);
            serverList.setAdapter(serverAdapter);
        } else if (1 == buildType) {
            serverAdapter = new ServerListAdapter(this, externalServers);
            serverList.setAdapter(serverAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.layout_choose_server);

        // Must be fetched before setupServers, which reads the build type, and before any row is
        // checked.
        clientInstance = Jucore.getInstance().getClientInstance();
        initViews();
        setupServers();
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled; it closes the screen without changing the connection.
        switch (v.getId()) {
            case ResourceIds2.btn_close:
                finish();
                break;
        }
    }
}
