/*
 * Lists the Bluetooth devices that a BluetoothScanner reports and connects to one of them, either
 * automatically to the saved or target device or to the one the user taps. Scanner callbacks post
 * their list and view changes to the main looper. connectDevice hands the device to a
 * BluetoothConnectThread, whose DeviceConnectCallback later saves it through saveDevice and
 * dismisses the dialog. In the automatic case, a ten-second timer puts the list back unless
 * connectDevice cancels the timer first. The busy flag keeps Refresh idle until the scanner
 * reports that discovery has finished.
 */
package com.fenlalio.slavesdk;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class BluetoothDeviceDialog extends AlertDialog implements AdapterView.OnItemClickListener, BluetoothScanner.DiscoveryListener
{
    /**
     * deviceNames and devices are parallel lists: entry i of deviceNames labels devices.get(i),
     * and onItemClick relies on that alignment.
     */
    private ArrayList<String> deviceNames = new ArrayList<>();
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ProgressBar searchingBar;
    private TextView searchingText;
    private TextView connectingText;
    ListView devicesList;
    View progressLayout;
    private SettingsAdaptor adapter;
    private BluetoothScanner scanner;
    /**
     * An empty string means no saved device; loadLastDevice fills both values only when both
     * preference keys exist.
     */
    private String savedAddress = "", savedName = "";
    private Timer timeoutTimer;
    /**
     * Starts true, so Refresh taps are ignored until the first onDiscoveryFinished clears the
     * flag.
     */
    private boolean busy = true;
    /**
     * When non-empty, this takes priority over savedAddress for automatic connects and is the name
     * shown in the connecting and failure messages.
     */
    private String targetName = "";
    Context context;

    public BluetoothDeviceDialog(Context context)
    {
        super(context);
        this.context = context;
        setupView();
    }

    //10 seconds timeout if selected device cannot be connected
    private void startTimeout()
    {
        // A new Timer is made on each call, and its task cancels the timer after firing so the
        // timer thread ends.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                timeoutTimer.cancel();
                try
                {
                    // The task runs on the timer thread, so the toast and view reset are posted to
                    // the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Toast toast = !targetName.equalsIgnoreCase("") ? Toast.makeText(getContext(), context.getString(StringResources.unable_to_connect_to) + " " + targetName, Toast.LENGTH_SHORT) :
                                        Toast.makeText(getContext(), context.getString(StringResources.unable_to_connect_to) + " " + savedName, Toast.LENGTH_SHORT);
                                toast.show();

                                // Clearing these stops onConnected from auto-connecting to the
                                // saved device if it is reported later, because no address equals
                                // the empty string.
                                savedAddress = "";
                                savedName = "";
                                targetName = "";

                                progressLayout.setVisibility(View.GONE);
                                devicesList.setVisibility(View.VISIBLE);
                                searchingBar.setVisibility(View.VISIBLE);

                                // The searching text comes back only if no device has been listed
                                // yet.
                                if (devices.size() == 0)
                                    searchingText.setVisibility(View.VISIBLE);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }, 10000);
    }

    //connects on thread
    private void connectDevice(BluetoothDevice device)
    {
        // Blocks Refresh while the connect runs.
        busy = true;
        // Cancelling here keeps the timeout's failure toast and view reset from firing once a
        // connect has begun.
        if (timeoutTimer != null)
            timeoutTimer.cancel();
        BluetoothConnectThread thread = new BluetoothConnectThread(device, new DeviceConnectCallback(this, device));
        thread.start();
    }

    /**
     * Returns the Bluetooth adapter, through the BluetoothManager on API 18+ and the default adapter otherwise.
     */
    private BluetoothAdapter getBluetoothAdapter()
    {
        if (Build.VERSION.SDK_INT >= 18)
            return ((BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        else
            return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Loads the address and name of the last connected device, if both are saved.
     */
    private void loadLastDevice()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String address = pref.getString("last_connected_device_address", null);
        String name = pref.getString("last_connected_device_name", null);
        // If either key is missing, the empty defaults stay and setupView does not enter
        // auto-connect mode.
        if (address != null && name != null)
        {
            savedAddress = address;
            savedName = name;
        }
    }

    private void setupView()
    {
        View content = getLayoutInflater().inflate(LayoutIds.bluetooth_devices_dialog, null);
        setView(content);

        searchingBar = (ProgressBar) content.findViewById(IdResources.searching);
        searchingText = (TextView) content.findViewById(IdResources.searching_text);
        connectingText = (TextView) content.findViewById(IdResources.connecting_text);
        devicesList = (ListView) content.findViewById(IdResources.devices_listview);
        progressLayout = content.findViewById(IdResources.progress_layout);

        //get saved bluetooth device
        loadLastDevice();
        // Enters auto-connect mode only when a saved device or target name exists and PaymentSdk
        // is not already connected: the list is hidden, the connecting text is shown and the
        // timeout is started.
        if ((!savedAddress.equalsIgnoreCase("") || !targetName.equalsIgnoreCase("")) && !PaymentSdk.getInstance().isConnected())
        {
            progressLayout.setVisibility(View.VISIBLE);
            devicesList.setVisibility(View.INVISIBLE);
            searchingText.setVisibility(View.GONE);
            searchingBar.setVisibility(View.GONE);
            (!targetName.equalsIgnoreCase("") ? connectingText : connectingText).setText(context.getString(StringResources.connecting_to) + " " + (!targetName.equalsIgnoreCase("") ? targetName : savedName) + "...");
            startTimeout();
        }

        // The adapter reads deviceNames directly, so each change to that list is followed by
        // notifyDataSetChanged on the main thread.
        adapter = new SettingsAdaptor(getContext(), deviceNames);
        devicesList.setAdapter(adapter);
        devicesList.setOnItemClickListener(this);
        setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence) context.getString(StringResources.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismiss();
            }
        });
        // The listener is left null here and is set on the button view in onShow, because
        // getButton returns the button only after the dialog is shown, and a listener set directly
        // on the view keeps the dialog open after a Refresh tap.
        setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence) context.getString(StringResources.refresh), (DialogInterface.OnClickListener) null);
        setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // With Bluetooth off, the dialog closes at once and cancels any pending timeout.
                if (!getBluetoothAdapter().isEnabled())
                {
                    Toast toast = Toast.makeText(getContext(), context.getString(StringResources.bt_turned_off), Toast.LENGTH_SHORT);
                    toast.show();
                    if (timeoutTimer != null)
                        timeoutTimer.cancel();
                    dismiss();
                    return;
                }
                getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View refreshBtn)
                    {
                        if (busy)
                            return;
                        busy = true;
                        try
                        {
                            // Both lists are cleared together so their positions stay aligned.
                            devices.clear();
                            deviceNames.clear();
                            adapter.notifyDataSetChanged();
                            searchingText.setVisibility(View.VISIBLE);
                            searchingBar.setVisibility(View.VISIBLE);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        scanner.startScan();
                    }
                });
            }
        });
        // Every way of dismissing the dialog (Cancel, a successful connect, Bluetooth off) stops
        // the scan and the timeout.
        setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (scanner != null)
                    scanner.stopScan();
                if (timeoutTimer != null)
                    timeoutTimer.cancel();
            }
        });

        // The scanner is created last, after the views and the adapter that onConnected writes to
        // exist.
        scanner = new BluetoothScanner(context, this);
        scanner.startScan();
    }

    final void saveDevice(BluetoothDevice device)
    {
        // Called by ConnectSuccessRunnable after a connect succeeds; the keys match those that
        // loadLastDevice reads.
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        pref.putString("last_connected_device_address", device.getAddress());
        pref.putString("last_connected_device_name", device.getName());
        pref.apply();
    }

    @Override
    public void onConnected(final BluetoothDevice device)
    {
        // A device without a name or address is skipped, because the name filter and the address
        // comparison need both.
        if (device.getName() == null || device.getAddress() == null)
            return;
        // Only devices whose lower-cased name starts with one of these four prefixes are listed or
        // auto-connected.
        if (!device.getName().toLowerCase().startsWith("mypos") &&
                !device.getName().toLowerCase().startsWith("d200") &&
                !device.getName().toLowerCase().startsWith("d210") &&
                !device.getName().toLowerCase().startsWith("d220")
                )
            return;

        //Skip the device that is already connected
        if (PaymentSdk.getInstance().isConnected() && device.getAddress().equalsIgnoreCase(PaymentSdk.getInstance().getBluetoothDevice().getAddress()))
            return;

        // With a target name set, any device whose name contains it is connected; otherwise the
        // device whose address equals savedAddress, ignoring case, is connected (for example
        // "aa:bb:..." matches "AA:BB:..."). Either way, the device is still added to the list
        // below.
        if ((!targetName.equalsIgnoreCase("") && device.getAddress() != null && device.getName().contains(targetName)) || (targetName.equalsIgnoreCase("") && device.getAddress() != null && savedAddress != null && device.getAddress().equalsIgnoreCase(savedAddress)))
            connectDevice(device);

        try
        {
            // The list and view changes are posted so they run on the UI thread, whichever thread
            // the scanner calls from.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        devices.add(device);
                        deviceNames.add(device.getName() == null ? device.getAddress() : device.getName());
                        adapter.notifyDataSetChanged();
                        searchingText.setVisibility(View.GONE);
                        searchingBar.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDiscoveryFinished()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing busy re-enables Refresh; the bar hides, but the searching text is left
                // as it is.
                busy = false;
                searchingBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //connect to clicked device
        searchingBar.setVisibility(View.GONE);
        connectingText.setText(context.getString(StringResources.connecting));
        progressLayout.setVisibility(View.VISIBLE);
        devicesList.setVisibility(View.INVISIBLE);
        // The position indexes devices, which matches the deviceNames row the user tapped.
        connectDevice(devices.get(position));
    }
}
