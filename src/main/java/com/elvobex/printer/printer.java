/*
 * An activity that finds printers on the network and lets the user pick one. onCreate builds the
 * list, its adapter and a one-thread scheduler, then calls findStart. findStart stops any earlier
 * search, clears the list, starts Finder and schedules run every DISCOVERY_INTERVAL ms. Each run
 * reads Finder's results on the scheduler thread and posts a list update to the main thread.
 * Tapping a row returns its address to the caller, and Back returns a cancel; onDestroy stops
 * polling and the finder.
 */
package com.elvobex.printer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;
import com.elvobex.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class printer extends Activity implements AdapterView.OnItemClickListener,
		android.widget.RadioGroup.OnCheckedChangeListener, Runnable {

	/**
	 * The gap in milliseconds between the end of one poll and the start of the next, as used by
	 * scheduleWithFixedDelay.
	 */
	final static int DISCOVERY_INTERVAL = 500;

	ArrayList<HashMap<String, String>> printerList;
	SimpleAdapter printerListAdapter;
	ScheduledExecutorService scheduler;
	ScheduledFuture<?> future;
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer);

		printerList = null;
		printerListAdapter = null;
		// This is created on the main thread, so runnables posted from run() also execute there,
		// where the list and adapter may be changed.
		handler = new Handler();

		printerList = new ArrayList<HashMap<String, String>>();
		// The adapter shows printerList itself, so every change to that list needs
		// notifyDataSetChanged; each row shows its map's "Address" value in R.id.Address.
		printerListAdapter = new SimpleAdapter(this, printerList,
				R.layout.list_at, new String[] { "Address" },
				new int[] { R.id.Address });

		ListView list = (ListView) findViewById(R.id.listView_printerlist);
		list.setAdapter(printerListAdapter);
		list.setOnItemClickListener(this);

		// A single thread means polls never overlap.
		scheduler = Executors.newSingleThreadScheduledExecutor();

		findStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (future != null) {
			// Passing false lets a poll that is already running finish rather than interrupting
			// it; an interrupt during the sleep ends the wait.
			future.cancel(false);
			while (!future.isDone()) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					break;
				}
			}
			future = null;
		}

		if (scheduler != null) {
			scheduler.shutdown();
			// Nulling this makes any later findStart return early.
			scheduler = null;
		}

		// retry while the finder is still busy (status 7)
		while (true) {
			try {
				Finder.stop();
			} catch (EpsonIoException e) {
				// Success and any other status both fall through to the break.
				if (e.getStatus() == 7) {
					continue;
				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		// Only Back is consumed; other keys, such as volume, keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	// ///////////////////////////////////////////////////////////////
	// Discovery I/F processing

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();

		intent.putExtra("devtype", 0);
		intent.putExtra("ipaddress", printerList.get(position).get("Address"));

		// RESULT_FIRST_USER marks a chosen printer, as against the RESULT_CANCELED sent on Back.
		setResult(RESULT_FIRST_USER, intent);
		finish();
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	public void run() {
		try {
			// This runs on the scheduler thread; a null result is handled as an empty list by the
			// update below.
			final String[] deviceList = Finder.getResult();
			class UpdateListThread extends Thread {
				String[] list;

				public UpdateListThread(String[] listDevices) {
					list = listDevices;
				}

				public void run() {
					if (list == null) {
						if (printerList.size() > 0) {
							printerList.clear();
							printerListAdapter.notifyDataSetChanged();
						}
					} else {
						// The list is rebuilt when the devices found differ from those shown, in
						// number or in address.
						boolean change = list.length != printerList.size();
						// For example, with a and b shown and a and c found, the lengths match,
						// but i = 1 differs, so the list is rebuilt.
						for (int i = 0; !change && i < list.length; i++)
							change = !list[i].equals(printerList.get(i).get("Address"));
						if (change) {
							printerList.clear();
							for (String printerName : list) {
								HashMap<String, String> item = new HashMap<String, String>();
								item.put("Address", printerName);
								printerList.add(item);
							}
							printerListAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			// UpdateListThread is never started as a thread; the handler calls its run() on the
			// main thread.
			handler.post(new UpdateListThread(deviceList));
		} catch (Exception e) {
		}
	}

	private void findStart() {
		// After onDestroy the scheduler is null, so no search is started.
		if (scheduler == null) {
			return;
		}

		// retry while the finder is still busy (status 7)
		while (true) {
			try {
				Finder.stop();
			} catch (EpsonIoException e) {
				if (e.getStatus() == 7) {
					continue;
				}
			}
			break;
		}

		if (future != null) {
			future.cancel(false);
			while (!future.isDone()) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					break;
				}
			}
			future = null;
		}

		printerList.clear();
		printerListAdapter.notifyDataSetChanged();

		try {
			Finder.start(this, 257, "255.255.255.255");
		} catch (Exception e) {
			// On failure a message is shown and no polling is scheduled.
			ShowMsg.showException(e, "start", this);
			return;
		}

		// An initial delay of 0 makes the first poll happen at once.
		future = scheduler.scheduleWithFixedDelay(this, 0, DISCOVERY_INTERVAL,
				TimeUnit.MILLISECONDS);
	}
}
