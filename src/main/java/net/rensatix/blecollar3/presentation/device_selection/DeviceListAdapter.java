/*
 * Binds each BluetoothDevice in a BleDeviceList to one list row, showing the device name and a
 * collar id formatted from its address. It tags the row's click area with the item position so a
 * click handler can look the device up again in the same list.
 */
package net.rensatix.blecollar3.presentation.device_selection;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldalix.ble.BleDeviceList;

import net.rensatix.blecollar3.R;
import net.rensatix.blecollar3.domain.collar.CollarFormatter;

public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

    LayoutInflater inflater;
    int layoutResourceId;
    BleDeviceList deviceListArray;

    public DeviceListAdapter(Context context, int layoutResourceId, BleDeviceList deviceListArray) {
        super(context, layoutResourceId, deviceListArray);
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        this.inflater = ((Activity) context).getLayoutInflater();
        this.layoutResourceId = layoutResourceId;
        this.deviceListArray = deviceListArray;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        // ListView passes a recycled row in convertView when it has one, so a new row is inflated
        // only when nothing can be reused.
        if (convertView == null) {
            view = inflater.inflate(layoutResourceId, parent, false);
        } else {
            view = convertView;
        }

        TextView tvName = view.findViewById(R.id.name);
        TextView tvUID = view.findViewById(R.id.collarId);
        LinearLayout llClickArea = view.findViewById(R.id.device_row);

        // This reads from the same list that was handed to the ArrayAdapter superclass, so items
        // added to it appear after notifyDataSetChanged.
        BluetoothDevice device = deviceListArray.get(position);
        tvName.setText(device.getName());
        tvUID.setText(CollarFormatter.collarId(device.getAddress()));

        // The row's tag holds its position in the device list
        llClickArea.setTag(position);

        return view;
    }
}
