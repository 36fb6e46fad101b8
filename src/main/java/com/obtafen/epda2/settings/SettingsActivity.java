/*
 * Lets the user view and edit device settings, keep or drop the changes, and fetch two VAT rates
 * from a server. loadSettingsIntoView reads the store into `settings` and clones it into
 * `originalSettings`. readSettingsFromView writes the widget states into the clone, so `settings`
 * keeps the values as loaded. confirmAndClose compares the two objects to decide whether to ask
 * before discarding changes. The VAT download posts a request through the shared `httpClient`, and
 * the activity, registered as its observer, handles the reply in update. The reply writes new VAT
 * values into the clone, which are only stored if the user later saves.
 */
package com.obtafen.epda2.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtafen.epda2.PaymentClient;
import com.obtafen.epda2.R;
import com.obtafen.epda2.TransactionData;
import com.obtafen.epda2.ResponseParser;
import com.obtafen.epda2.ip30.Ip30MessengerService;
import com.obtafen.util.HttpsAsyncClient;

import java.util.Observable;
import java.util.Observer;

public class SettingsActivity extends AppCompatActivity implements Observer {
	/**
	 * Values as loaded from the store. They are never edited here, so they serve as the baseline
	 * for change detection and for the IP30 start check.
	 */
	Settings.Data settings;
	/**
	 * Working copy that every widget read, SIM change and VAT download writes into.
	 * saveSettingsToStore persists this object, not `settings`.
	 */
	Settings.Data originalSettings;
	/**
	 * One client for the activity's lifetime; onCreate registers this activity as its observer,
	 * and update ignores notifications from any other source.
	 */
	HttpsAsyncClient httpClient = new HttpsAsyncClient();
	/**
	 * Assigned only when a download starts, and cancelled in update when the reply arrives.
	 */
	Dialog progressDialog;

	/**
	 * Walks the view tree depth-first and sets every descendant, at any depth, to the same enabled
	 * state; the root group itself is left untouched.
	 */
	private void setChildrenEnabled(ViewGroup viewGroup, boolean enabled)
	{
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);

			if (view instanceof ViewGroup) {
				setChildrenEnabled((ViewGroup) view, enabled);
			}
		}
	}

	/**
	 * Builds a settings request from the working copy's active SIM serial and password, then posts
	 * it asynchronously. Returns false without posting if either the request body or the URL comes
	 * back empty, or if the client refuses to start; the progress dialog is shown only when a
	 * request is actually in flight.
	 */
	boolean downloadSettings() {
		PaymentClient paymentClient = new PaymentClient();
		TransactionData response = new TransactionData();
		response.setTerminalName(originalSettings.getActiveSimSerial());
		response.setCommandName("GetSettings");
		paymentClient.setCredentials(Settings.getVersionCode(this), Settings.getVersionName(this));
		paymentClient.sendReceiptRequest(response, originalSettings.password);
		// The server type comes from the spinner's current selection, not from the stored
		// serverId, so an unsaved spinner choice already decides the target server.
		paymentClient.setServerType(getServerIdCode());

		// The URL and body are taken from the payment client after the request has been built, and
		// are then handed to the async client.
		httpClient.url = paymentClient.getServerUrl();
		httpClient.postData = paymentClient.getLastResponse();

		boolean started = false;

		if ( httpClient.postData.length() > 0 && httpClient.url.length() > 0 ) {
			started = httpClient.Start();

			if (started) {
				progressDialog = ProgressDialog.show(this, "", "MWSt Einstellungen werden heruntergeladen...", true);
				progressDialog.show();
			}
		}

		return started;
	}

	void updateBluetoothOptions()
	{
		// Bluetooth options are disabled for three printer values, SPP-R210, myPOS and None, and
		// enabled for every other printer, including the PORTI-SC30 fallback.
		boolean disableOptions = getPrinterName().equals("SPP-R210") || getPrinterName().equals("myPOS") || getPrinterName().equals("None");
		LinearLayout bluetoothOptions = findViewById(R.id.linearLayoutBluetoothOptions);
		setChildrenEnabled(bluetoothOptions, !disableOptions);
	}

	int getServerIdCode()
	{
		return ServerIds.toCode(getServerId());
	}

	/**
	 * Maps the spinner's localized label back to the stored name. A null selection, the "none"
	 * label or any label that is not recognised all give the empty string.
	 */
	String getTransactionLoggingSystem()
	{
		Spinner spinner = findViewById(R.id.spinnerTransactionLoggingSystems);
		String loggingSystem = "";

		if (spinner.getSelectedItem() != null) {
			if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_transaction_logging_name_payco))) {
				loggingSystem = "Payco";
			}
			else if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_transaction_logging_name_fiskaly))) {
				loggingSystem = "Fiskaly";
			}
			else if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_transaction_logging_name_none))) {
				loggingSystem = "";
			}
		}

		return loggingSystem;
	}

	/**
	 * Maps the printer spinner's localized label back to the stored model name. A null selection
	 * or an unknown label falls back to "PORTI-SC30", the same default that populatePrinterSpinner
	 * uses for unknown stored names.
	 */
	String getPrinterName()
	{
		Spinner spinner = findViewById(R.id.SpinnerPrinter);
		String printerName = "PORTI-SC30";
		if (spinner.getSelectedItem() != null) {
			if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_printer_name_wsp_r240))) {
				printerName = "WSP-R240";
			} else if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_printer_name_porti_sc30))) {
				printerName = "PORTI-SC30";
			} else if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_printer_name_cilico_cm550))) {
				printerName = "CILICO-CM550";
			} else if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_printer_name_bixolon))) {
				printerName = "SPP-R210";
			} else if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_printer_name_mini_thermal_printer_58mm))) {
				printerName = "MINI-Thermal-Printer-58mm";
			} else if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_printer_name_mypos))) {
				printerName = "myPOS";
			} else if (spinner.getSelectedItem().toString().equals(getString(R.string.gui_printer_name_none))) {
				printerName = "None";
			}
		}
		return printerName;
	}
	
	/**
	 * Returns "boncard" only when the boncard label is selected. The payco label, a null selection
	 * or any other label all give "payco".
	 */
	String getServerId()
	{
		Spinner spinner = findViewById(R.id.SpinnerServerId);

		String ximServerId = "payco";
		if (spinner.getSelectedItem() != null) {
			if (!spinner.getSelectedItem().toString().equals(getString(R.string.server_id_name_payco))) {
				if (spinner.getSelectedItem().toString().equals(getString(R.string.server_id_name_boncard))) {
					ximServerId = "boncard";
				}
			}
		}

		return ximServerId;
	}

	/**
	 * Fills the spinner from the array resource, then selects the entry whose label matches the
	 * stored system. For example, a stored "Fiskaly" selects the Fiskaly label, and any unknown
	 * value selects the "none" label.
	 */
	void populateLoggingSpinner(Settings.Data settingsData)
	{
		Spinner spinner = findViewById(R.id.spinnerTransactionLoggingSystems);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.gui_transaction_logging_names, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		int stringResourceId = settingsData.transactionLoggingSystem.equals("Payco") ? R.string.gui_transaction_logging_name_payco : settingsData.transactionLoggingSystem.equals("Fiskaly") ? R.string.gui_transaction_logging_name_fiskaly : R.string.gui_transaction_logging_name_none;
		// ArrayAdapter.getPosition returns -1 if the label is missing from the array, so the label
		// strings and the array resource must stay in step.
		int resId = adapter.getPosition(getString(stringResourceId));
		spinner.setSelection(resId);
	}

	/**
	 * This is the reverse of getPrinterName: a stored model name is turned into its label, and any
	 * name not listed, including "PORTI-SC30", selects the PORTI-SC30 label.
	 */
	void populatePrinterSpinner(Settings.Data settingsData)
	{
		Spinner spinner = findViewById(R.id.SpinnerPrinter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.gui_printer_names, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		int printerNameResId;

		if (settingsData.printerName.equals("WSP-R240"))
		{
			printerNameResId = R.string.gui_printer_name_wsp_r240;
		}
		else if (settingsData.printerName.equals("CILICO-CM550"))
		{
			printerNameResId = R.string.gui_printer_name_cilico_cm550;
		}
		else if (settingsData.printerName.equals("MINI-Thermal-Printer-58mm"))
		{
			printerNameResId = R.string.gui_printer_name_mini_thermal_printer_58mm;
		}
		else if (settingsData.printerName.equals("SPP-R210"))
		{
			printerNameResId = R.string.gui_printer_name_bixolon;
		}
		else if (settingsData.printerName.equals("myPOS"))
		{
			printerNameResId = R.string.gui_printer_name_mypos;
		}
		else if (settingsData.printerName.equals("None"))
		{
			printerNameResId = R.string.gui_printer_name_none;
		}
		else
		{
			printerNameResId = R.string.gui_printer_name_porti_sc30;
		}

		int resId = adapter.getPosition(getString(printerNameResId));
		spinner.setSelection(resId);
	}
	

	void populateServerIdSpinner(Settings.Data settingsData)
	{
		Spinner spinner = findViewById(R.id.SpinnerServerId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.server_ids, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// Any stored serverId other than "boncard" selects the payco label, which matches the
		// fallback in getServerId.
		int stringResourceId = settingsData.serverId.equals("boncard") ? R.string.server_id_name_boncard : R.string.server_id_name_payco;
		int resId = adapter.getPosition(getString(stringResourceId));
		spinner.setSelection(resId);

	}

	/**
	 * Reloads both settings objects from the store, discarding any unsaved edits in the working
	 * copy, and then pushes every value into the widgets. Each warning dialog is shown
	 * independently, based on the Android version and the stored SIM fields.
	 */
	void loadSettingsIntoView() {
		SettingsStore settingsStore = new SettingsStore(this);

		settings = settingsStore.loadSettings();
		// The clone must be taken before any widget is read back, so that `settings` stays an
		// untouched baseline for hasSameValues.
		originalSettings = settings.clone();

		if (Settings.isBeforeAndroid10() && settings.deviceId.length() == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Es ist keine SIM karte vorhanden!")
					.setCancelable(true)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle("Warnung")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
			AlertDialog simDialog = builder.create();
			simDialog.show();
		}

		if ( Settings.isAndroid10OrLater() && settings.manualSimSerialNumber.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Die SIM Nummer fehlt!")
					.setCancelable(true)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle("Warnung")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
			AlertDialog simDialog = builder.create();
			simDialog.show();
		}

		updateSimText();

		TextView textView = findViewById(R.id.EditTextPassword);
		textView.setText(settings.password);
		Spinner spinner = findViewById(R.id.SpinnerCurrencies);
		CheckBox checkBox = findViewById(R.id.checkBoxKeepScreenOn);
		if (settings.keepScreenOn == 1) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		checkBox = findViewById(R.id.checkBoxKeepServicesAwake);
		if (settings.keepServicesAwake == 1) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		// The power-management section is always hidden. Its two checkboxes are still loaded above
		// and read back in readSettingsFromView, so their values round-trip unchanged.
		findViewById(R.id.linearLayoutPowerManagement).setVisibility(View.GONE);


		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.currencies, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The currency is matched by its raw stored string, such as "EUR", against the array
		// entries, unlike the other spinners, which map through string resources.
		int resId = adapter.getPosition(settings.currency);
		spinner.setSelection(resId);

		populateServerIdSpinner(settings);

		checkBox = findViewById(R.id.checkBoxCardReader);
		if (settings.cardReaderName.equals("myPOS-mini")) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		populatePrinterSpinner(settings);

		// btApi 2, 0 and 3 each check one radio button. Any other stored value leaves all three
		// unchecked, and readSettingsFromView then writes back 2.
		RadioButton radioButton = (RadioButton)findViewById(R.id.radioBtApiStandard);
		if (settings.btApi == 2) {
			radioButton.setChecked(true);
		} else {
			radioButton.setChecked(false);
		}

		radioButton = (RadioButton)findViewById(R.id.radioBtApiOld);
		if (settings.btApi == 0) {
			radioButton.setChecked(true);
		} else {
			radioButton.setChecked(false);
		}

		radioButton = (RadioButton)findViewById(R.id.radioBtApi2);
		if (settings.btApi == 3) {
			radioButton.setChecked(true);
		} else {
			radioButton.setChecked(false);
		}

		checkBox = (CheckBox)findViewById(R.id.checkBoxBtWorkaround1);
		checkBox.setChecked(settings.btWorkaround1);

		// Must run after populatePrinterSpinner so that the enabled state reflects the printer
		// that was just selected.
		updateBluetoothOptions();

		updateVatText();

		checkBox = findViewById(R.id.checkBoxBeginTourManually);
		checkBox.setChecked(settings.manualTourBegin);

		checkBox = findViewById(R.id.checkBoxQueryTourDestination);
		checkBox.setChecked(settings.queryTourDestination);

		checkBox = findViewById(R.id.checkBoxReverseBusySwitch);
		checkBox.setChecked(settings.reverseBusySwitch);

		checkBox = findViewById(R.id.checkBoxVoiceControl);
		checkBox.setChecked(settings.voiceControl);

		checkBox = findViewById(R.id.checkBoxHideForeignDeviceButton);
		checkBox.setChecked(settings.hideForeignDeviceButton);

		checkBox = findViewById(R.id.checkBoxUseIp30Messenger);
		checkBox.setChecked(settings.useIp30Messenger);

		checkBox = findViewById(R.id.checkBoxQueryTip);
		checkBox.setChecked(settings.queryTip);

		checkBox = findViewById(R.id.checkBoxSavePaper);
		checkBox.setChecked(settings.savePaper);

		populateLoggingSpinner(settings);
	}

	void updateVatText()
	{
		TextView textView = findViewById(R.id.textViewVatValues);
		// Shows the working copy's VAT values, so rates that were downloaded but not yet saved
		// appear here too.
		String newText = String.format(getString(R.string.gui_new_vat_values_format), TransactionData.formatPercentage(originalSettings.vat1), TransactionData.formatPercentage(originalSettings.vat2));
		textView.setText(newText);
	}

	/**
	 * Splits the serial into space-separated groups of four characters. For example, "12345678901"
	 * gives "1234 " and "5678 " inside the loop and then "901", producing "1234 5678 901". A
	 * 4-character input skips the loop, so no trailing space is added, and an empty input returns
	 * an empty string.
	 */
	String formatSimNumber(String serialNumber) {
		final int numberOfDigitsInAGroup = 4;
		final int serialLength = serialNumber.length();
		StringBuilder stringBuilder = new StringBuilder();

		int beginIndex = 0;
		int endIndex = Math.min(numberOfDigitsInAGroup, serialLength);
		while (endIndex < serialLength) {
			stringBuilder.append(serialNumber.substring(beginIndex, endIndex) + " ");
			beginIndex = endIndex;
			endIndex = Math.min(endIndex + numberOfDigitsInAGroup, serialLength);
		}
		stringBuilder.append(serialNumber.substring(beginIndex, endIndex));

		return stringBuilder.toString();
	}

	void saveSettingsToStore() {
		// Persists the working copy, so unsaved VAT downloads and SIM changes are written along
		// with the widget values.
		new SettingsStore(this).saveSettings(originalSettings);
	}

	/**
	 * Copies every widget state into the working copy, overwriting any earlier edits made there,
	 * including downloaded VAT values only if the VAT fields are among those read here, which they
	 * are not.
	 */
	void readSettingsFromView() {
		TextView textView = findViewById(R.id.EditTextPassword);
		originalSettings.password = textView.getText().toString();
		Spinner spinner = findViewById(R.id.SpinnerCurrencies);
		// A null currency selection stores "EUR".
		originalSettings.currency = "EUR";
		if (spinner.getSelectedItem() != null) {
			originalSettings.currency = spinner.getSelectedItem().toString();
		}
		originalSettings.serverId = getServerId();
		CheckBox checkBox = findViewById(R.id.checkBoxKeepScreenOn);
		if (checkBox.isChecked()) {
			originalSettings.keepScreenOn = 1;
		} else {
			originalSettings.keepScreenOn = 0;
		}
		checkBox = findViewById(R.id.checkBoxKeepServicesAwake);
		if (checkBox.isChecked()) {
			originalSettings.keepServicesAwake = 1;
		} else {
			originalSettings.keepServicesAwake = 0;
		}
		checkBox = findViewById(R.id.checkBoxCardReader);
		originalSettings.cardReaderName = checkBox.isChecked() ? "myPOS-mini" : "";
		// The checks run in the order Standard, Bt2, Old, so the first checked button wins. If
		// none is checked, the value is 2, the same as Standard.
		RadioButton radioButton = (RadioButton)findViewById(R.id.radioBtApiStandard);
		if (radioButton.isChecked()) {
			originalSettings.btApi = 2;
		} else {
			radioButton = (RadioButton)findViewById(R.id.radioBtApi2);
			if (radioButton.isChecked()) {
				originalSettings.btApi = 3;
			} else {
				radioButton = (RadioButton)findViewById(R.id.radioBtApiOld);
				if (radioButton.isChecked()) {
					originalSettings.btApi = 0;
				} else {
					originalSettings.btApi = 2;
				}
			}
		}
		checkBox = (CheckBox)findViewById(R.id.checkBoxBtWorkaround1);
		originalSettings.btWorkaround1 = checkBox.isChecked();
		originalSettings.printerName = getPrinterName();

		checkBox = findViewById(R.id.checkBoxBeginTourManually);
		originalSettings.manualTourBegin = checkBox.isChecked();

		checkBox = findViewById(R.id.checkBoxQueryTourDestination);
		originalSettings.queryTourDestination = checkBox.isChecked();

		checkBox = findViewById(R.id.checkBoxReverseBusySwitch);
		originalSettings.reverseBusySwitch = checkBox.isChecked();

		checkBox = findViewById(R.id.checkBoxVoiceControl);
		originalSettings.voiceControl = checkBox.isChecked();

		checkBox = findViewById(R.id.checkBoxHideForeignDeviceButton);
		originalSettings.hideForeignDeviceButton = checkBox.isChecked();

		checkBox = findViewById(R.id.checkBoxUseIp30Messenger);
		originalSettings.useIp30Messenger = checkBox.isChecked();

		checkBox = findViewById(R.id.checkBoxQueryTip);
		originalSettings.queryTip = checkBox.isChecked();

		checkBox = findViewById(R.id.checkBoxSavePaper);
		originalSettings.savePaper = checkBox.isChecked();


		originalSettings.transactionLoggingSystem = getTransactionLoggingSystem();
	}

	//#region Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 2 matches the code used in onChangeSim. The result is ignored unless it is
        // OK and carries an intent.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK && intent != null) {
            	String simFromIntent = intent.getStringExtra("Sim");
            	// A missing "Sim" extra is stored as an empty string, so later isEmpty checks
            	// never see null.
            	if(simFromIntent == null)
            		simFromIntent = "";
				originalSettings.manualSimSerialNumber = simFromIntent;
                updateSimText();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);
        Button button = (Button)findViewById(R.id.ButtonSaveSettings);

        // Load settings
        loadSettingsIntoView();
		// The observer is registered only after the views are populated, because update reads the
		// working copy and the dialogs.
		httpClient.addObserver(this);

		button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {

					// Saving order: widgets into the working copy, then the store, then the IP30
					// check (which compares against the loaded baseline), and only then the
					// reload. Reloading before the IP30 check would make the baseline equal the
					// saved values, and the service would never start.
					readSettingsFromView();
					saveSettingsToStore();
					startIp30MessengerIfEnabled();
					loadSettingsIntoView();

					setResult(RESULT_OK);
					finish();

				}

			});


		button = (Button)findViewById(R.id.ButtonDownloadVatSettings );

		button.setOnClickListener( new View.OnClickListener() {

			public void onClick(View view) {

				// Reading the view first means the password currently typed in the field is used
				// for the request, even if it has not been saved.
				readSettingsFromView();
				downloadSettings();


				}


			});



        CheckBox checkBox = (CheckBox)findViewById(R.id.CheckBoxShowPassword);

        checkBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {


				CheckBox checkBox = (CheckBox)view;
				setPasswordVisible(checkBox.isChecked());

			}
		});

        EditText editText = (EditText)findViewById(R.id.EditTextPassword);

        editText.requestFocus();

        // RESULT_CANCELED stays the result unless the save button or the save choice in
        // confirmAndClose replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        View view = findViewById(R.id.linearLayout01);

        // Moves focus from the password field, which just requested it, to the enclosing layout.
        view.requestFocus();

        ((Spinner)findViewById(R.id.SpinnerPrinter)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				updateBluetoothOptions();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				updateBluetoothOptions();
			}

		});

		// Already called inside loadSettingsIntoView; calling it again here leaves the same text.
		updateSimText();

        Button simButton = findViewById(R.id.buttonChangeSim);

        // Only on Android 10 or later can the SIM number be changed by hand through the SIM
        // screen.
        if(Settings.isAndroid10OrLater())
        	simButton.setVisibility(View.VISIBLE);
        else
        	simButton.setVisibility(View.GONE);
    }

    /**
     * Opens a store search through ACTION_VIEW. This will throw if no app can handle the market
     * scheme.
     */
    public void onInstallGoogleMaps(View view) {
        Uri gmmIntentUri = Uri.parse("market://search?q=pname:com.google.android.apps.maps");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW).setData(gmmIntentUri);
        startActivity(mapIntent);
    }



	public void onCloseButtonClicked(View view) {
		confirmAndClose();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{   
		 // Back is routed through confirmAndClose and returns true, so the default back handling
		 // is skipped and unsaved changes can be confirmed first.
		 if (keyCode == KeyEvent.KEYCODE_BACK) 

	        {       
	            confirmAndClose();
	            return true;        
	        } 
	        else     
	        {           
	            return super.onKeyDown(keyCode, event);     
	        } 
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setPasswordVisible(boolean visible)
    {
        EditText editText = (EditText)findViewById(R.id.EditTextPassword);

        // Switching between plain text and the password variation toggles masking; both modes keep
        // the text class.
        if ( visible )
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

	/**
	 * Starts the service only on an off-to-on transition, comparing the loaded value with the
	 * edited one. It never stops the service when the flag is switched off.
	 */
	void startIp30MessengerIfEnabled() {
		if (settings.useIp30Messenger==false && originalSettings.useIp30Messenger)
        	Ip30MessengerService.tryStart(this);

	}

	/**
	 * Reads the widgets first, so that edits since the last read are included. It finishes at once
	 * if nothing differs from the loaded values. The "discard" choice finishes without saving,
	 * leaving the result as RESULT_CANCELED.
	 */
	void confirmAndClose()
	{
		readSettingsFromView();

		if ( settings.hasSameValues(originalSettings))
			finish();
		else {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.gui_save_change_dlg_title)
					.setMessage(R.string.gui_save_changed_dlg_text)

					.setPositiveButton(R.string.gui_save_settings_dlg_positive_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveSettingsToStore();
							startIp30MessengerIfEnabled();
							setResult(RESULT_OK);
							finish();
						}
					})
					.setNegativeButton(R.string.gui_save_settings_dlg_negative_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		}

	}

	/**
	 * Passes the current manual serial as the starting value and uses request code 2, which
	 * onActivityResult checks for.
	 */
	public void onChangeSim(View view) {
		Intent intent = new Intent(this, SetupSimActivity.class);
		intent.putExtra("AllowToChangeSettings", false);
		intent.putExtra("Sim", originalSettings.manualSimSerialNumber);
		startActivityForResult(intent, 2);
	}

	void updateSimText() {
		TextView textView = (TextView) findViewById( R.id.editTextSim );
		// Shows the serial from the working copy, so a SIM changed by hand appears before it is
		// saved.
		String formattedSimNumber = formatSimNumber(originalSettings.getActiveSimSerial());
		textView.setText(formattedSimNumber);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Only notifications from this activity's own client are handled. Of its events, only type
		// 1 is acted on; all other types are ignored and leave the progress dialog showing.
		if ( o == httpClient ) {
			HttpsAsyncClient.NotifyEvent event = (HttpsAsyncClient.NotifyEvent)arg;

			switch (event.type) {

				case 1:
					progressDialog.cancel();

					ResponseParser responseParser = new ResponseParser();

					responseParser.parseResponse( httpClient.lastResult.body);

					// The reply is accepted only when it contains no transactions and both the tip
					// and cashback values are valid. Those two values are then stored as vat1 and
					// vat2 in the working copy.
					if ( responseParser.getResult().getTransactionCount() == 0 &&
						responseParser.getResult().hasValidTip() &&
						responseParser.getResult().hasValidCashback() )
                    {
						originalSettings.vat1 = responseParser.getResult().getTipAmount();
						originalSettings.vat2 = responseParser.getResult().getCashback();

						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setTitle(R.string.gui_new_vat_values);
						String messageText = String.format(getString(R.string.gui_new_vat_values_format), TransactionData.formatPercentage(originalSettings.vat1), TransactionData.formatPercentage(originalSettings.vat2));
						builder.setMessage(messageText);
						builder.show();

						updateVatText();
					}
					else {
						String message = "Fehler beim Übertragen von Einstellungen";
						// The server's display text replaces the generic error message when it is
						// not empty.
						if (responseParser.getDisplayText().length() > 0) {
							message = responseParser.getDisplayText();
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(message)
								.setCancelable(true)
								.setIcon(R.drawable.ic_dialog_alert)
								.setTitle("Fehler")
								.setPositiveButton("Schließen", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
					break;
				}
			}
		}

	//#endregion

}
