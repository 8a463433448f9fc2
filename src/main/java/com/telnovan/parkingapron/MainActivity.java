/*
 * Operator screen for the parking apron: it shows the controller's status, sends a command when a
 * button is tapped, and can show two message logs. In onCreate it binds the views, registers
 * itself as the controller's observer, starts the controller on the port in
 * CommonConstance.HSTJP_PORT, then attaches list adapters to MessageLogger's lists and registers
 * as its listener. Each controller callback formats one value and passes it to
 * UiMessageHandler.setTextAsync, and onResume pulls the whole state again through the same
 * callbacks. onDestroy removes both registrations, exits and drops the controller, and stops
 * PullService and DriverService.
 */
package com.telnovan.parkingapron;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovan.parkingapron.constances.CommonConstance;
import com.telnovan.parkingapron.constances.ParkingApronConstance;
import com.telnovan.parkingapron.controllers.ParkingApronController;
import com.telnovan.parkingapron.interfaces.IMessageArrive;
import com.telnovan.parkingapron.interfaces.ParkingApronObservable;
import com.telnovan.parkingapron.log.MessageLogger;
import com.telnovan.parkingapron.servers.DriverService;
import com.telnovan.parkingapron.servers.PullService;
import com.telnovan.parkingapron.util.logging.FileLogger;
import com.telnovan.parkingapron.util2.UiMessageHandler;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The activity fills three roles: click listener for every button and the title, observer of
 * controller state, and receiver of MessageLogger arrivals.
 */
public class MainActivity extends Activity implements View.OnClickListener, ParkingApronObservable, IMessageArrive {

    private TextView connectStatusText;
    private TextView initStatusText;
    private TextView gzjgStatusText;//归中机构状态
    private TextView chargingStatusText;//充电状态
    private TextView temperatureText;//温度
    private TextView coldTemperatureText;
    private TextView hotTemperatureText;
    private TextView voltageText;//电压
    private TextView ampereText;//电流
    private TextView coverStatusText;//机库
    private TextView sensorErrorText;
    private TextView motorErrorText;
    private TextView versionText;

    /**
     * Counts title taps toward the next log-panel toggle; toggleLogPanel sets it back to 0 on
     * every third tap.
     */
    private int clickCount;

    private LinearLayout logPanel;
    private LogAdapter commandAdapter;
    private LogAdapter receiveAdapter;
    private ListView commandListView, receiveListView;

    private Context context;
    /**
     * Taken from the singleton when the activity is created and set to null in onDestroy, so code
     * that can run after destruction checks it for null first.
     */
    private ParkingApronController controller = ParkingApronController.getInstance();

    /**
     * Runs on the main looper. onCreate queues message 0x1 once, so three seconds after start the
     * activity simulates a USB plug, the same action as the simulation button.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0x1:
                    MessageLogger.getInstance().postCommandMessage("来自用户端指令：模拟插拔USB");
                    // The delayed message can still be delivered after onDestroy has cleared the
                    // controller, hence the null check.
                    if (controller != null) {
                        controller.triggerUsbPlug();
                    }
                    break;

                default:
                    break;

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        this.context = this;
        // Views are bound before the controller starts, so status callbacks sent once it runs find
        // their text views already assigned.
        bindViews();
        initController();
        initLists();
        handler.sendEmptyMessageDelayed(0x1, 3000);
    }

    /**
     * Every button and the title share this listener and are told apart by view id. Only start fly
     * and over fly report a result: the controller's boolean picks the ok or fail string, which is
     * shown as a toast and added to the command log line. The other commands are logged before
     * they are sent, and their outcome is not checked here.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.set_over_fly:
                String rqs = controller.overFly(true) ? getString(R.string.ok) : getString(R.string.fail);
                UiMessageHandler.showToastMessage(rqs);
                MessageLogger.getInstance().postCommandMessage("来自用户端指令：一键关机 " + rqs);
                break;
            case R.id.set_start_fly:

                String state = controller.startFly(true) ? getString(R.string.ok) : getString(R.string.fail);
                UiMessageHandler.showToastMessage(state);
                MessageLogger.getInstance().postCommandMessage("来自用户端指令：一键启动 " + state);
                break;

            case R.id.gzjg_open_operation:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：归中机构放");
                controller.gzjgOpenClose(true);
                break;
            case R.id.gzjg_close_operation:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：归中机构收");
                controller.gzjgOpenClose(false);
                break;

            case R.id.cover_open_operation:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：打开机场罩：");
                controller.coverOpen();
                break;

            case R.id.cover_close_operation:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：关闭机场罩：");
                controller.coverClose();
                break;

            case R.id.charging_open_operation:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：开启充电");
                controller.chargingOn();
                break;

            case R.id.charging_close_operation:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：关闭充电");
                controller.chargingOff();
                break;

            case R.id.uav_open_close:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：无人机开关机");
                controller.uavOpenClose();
                break;
            case R.id.remoter_open_close:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：遥控器开关机");
                controller.remoteOpenClose();
                break;

            case R.id.reboot:

                MessageLogger.getInstance().postCommandMessage("来自用户端指令：重启停机坪");
                controller.reboot();
                break;

            // The title also serves as the switch for the log panel.
            case R.id.right_activity_title:
                toggleLogPanel();
                break;

            case R.id.simulation_plugs_usb:
                MessageLogger.getInstance().postCommandMessage("来自用户端指令：模拟插拔USB");
                controller.triggerUsbPlug();
                break;

            default:
                break;
        }

    }

    /**
     * Toggles the log panel only on every third tap: taps one and two only count, and tap three
     * flips the visibility and resets the count to 0. Both adapters are then refreshed, because
     * message arrivals skip the refresh while the panel is hidden, so the lists can be stale when
     * it reappears.
     */
    private void toggleLogPanel() {
        clickCount++;

        if (clickCount == 3) {
            clickCount = 0;

            if (this.logPanel.getVisibility() == View.VISIBLE) {
                this.logPanel.setVisibility(View.GONE);
            } else {
                this.logPanel.setVisibility(View.VISIBLE);
            }

            try {
                if (commandAdapter != null) {
                    commandAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (receiveAdapter != null) {
                    receiveAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Pulls the current controller state into the status views
    private void refreshStatus() {
        // Feeds the current values through the same callbacks the controller uses. A single try
        // covers every call, so an exception stops the remaining updates for this pass and is
        // printed, not rethrown.
        try {
            initChange(ParkingApronController.getInstance().isInitOk());
            isConnect(ParkingApronController.getInstance().isConnected());
            gzjgChange(ParkingApronController.getInstance().getGzjgState());
            chargingChange(ParkingApronController.getInstance().getChargingState());
            voltageChange(ParkingApronController.getInstance().voltageChange());
            ampereChange(ParkingApronController.getInstance().ampereChange());
            coverStateChange(ParkingApronController.getInstance().getCoverState());
            sensorErrorCodeChange(ParkingApronController.getInstance().getSensorErrorCode());
            motorErrorCodeChange(ParkingApronController.getInstance().getMotorErrorCode());
            // The three temperatures are passed as raw integers; temperatureChange does the
            // scaling.
            temperatureChange(ParkingApronController.getInstance().getApronTemperature(),
                    ParkingApronController.getInstance().getApronColdTemperature(),
                    ParkingApronController.getInstance().getApronHotTemperature());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the current as given with an A suffix, for example "1.5" becomes the ampere label
     * followed by 1.5A; the text is not parsed or checked.
     */
    @Override
    public void ampereChange(String current) {
        UiMessageHandler.setTextAsync(ampereText, getString(R.string.ampere).concat(current).concat("A"));
    }

    /**
     * Maps the charging state constant to a label string. The default branch stands first in the
     * switch, but it is still taken only when none of the five constants matches, and it shows the
     * unknown label.
     */
    @Override
    public void chargingChange(int state) {
        String initial = getString(R.string.charage_status);
        switch (state) {
            default:
                initial = initial.concat(getString(R.string.unknown));
                break;
            case ParkingApronConstance.CHARGING_STATE_NOT:
                initial = initial.concat(getString(R.string.charging_state_zero));
                break;
            case ParkingApronConstance.CHARGING_STATE_INIT:
                initial = initial.concat(getString(R.string.charging_state_one));
                break;
            case ParkingApronConstance.CHARGING_STATE_POWER_OFF:
                initial = initial.concat(getString(R.string.charging_state_two));
                break;
            case ParkingApronConstance.CHARGING_STATE_POWER_ON:
                initial = initial.concat(getString(R.string.charging_state_three));
                break;
            case ParkingApronConstance.CHARGING_STATE_COMPLETED:
                initial = initial.concat(getString(R.string.charging_state_four));
                break;
        }

        UiMessageHandler.setTextAsync(chargingStatusText, initial);
    }

    /**
     * Called when MessageLogger records a command message. The text is not used, because the
     * adapter reads MessageLogger's command list itself and only needs a refresh. While the panel
     * is hidden the refresh is skipped, and toggleLogPanel catches up later. runOnUiThread lets
     * this callback be called from any thread, since adapter notifications belong on the UI
     * thread.
     */
    @Override
    public void commandMessageArrive(final String msg) {
        if (!isLogVisible()) {
            return;
        }
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (commandAdapter != null) {
                            commandAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as chargingChange, for the cover: five known states get their own strings, and
     * any other value shows the unknown label.
     */
    @Override
    public void coverStateChange(int state) {
        String initial = getString(R.string.cover_status);
        switch (state) {
            default:
                initial = initial.concat(getString(R.string.unknown));
                break;
            case ParkingApronConstance.COVER_STATE_CLOSE:
                initial = initial.concat(getString(R.string.cover_state_one));
                break;
            case ParkingApronConstance.COVER_STATE_OPEN:
                initial = initial.concat(getString(R.string.cover_state_two));
                break;
            case ParkingApronConstance.COVER_STATE_ERROR:
                initial = initial.concat(getString(R.string.cover_state_three));
                break;
            case ParkingApronConstance.COVER_STATE_OPEN_ING:
                initial = initial.concat(getString(R.string.cover_state_four));
                break;
            case ParkingApronConstance.COVER_STATE_CLOSE_ING:
                initial = initial.concat(getString(R.string.cover_state_five));
                break;
        }
        UiMessageHandler.setTextAsync(coverStatusText, initial);
    }

    /**
     * The two lock states are shown as the fixed words UNLOCK and LOCK rather than string
     * resources. The other three known states use resources, and any other value falls to unknown.
     */
    @Override
    public void gzjgChange(int state) {
        String initial = getString(R.string.gzjg_status);
        switch (state) {
            default:
                initial = initial.concat(getString(R.string.unknown));
                break;
            case ParkingApronConstance.GZJG_STATE_UNLOCK:
                initial = initial.concat("UNLOCK");
                break;
            case ParkingApronConstance.GZJG_STATE_LOCK:
                initial = initial.concat("LOCK");
                break;
            case ParkingApronConstance.GZJG_STATE_INING1:
                initial = initial.concat(getString(R.string.gzjg_state_three));
                break;
            case ParkingApronConstance.GZJG_STATE_INING2:
                initial = initial.concat(getString(R.string.gzjg_state_four));
                break;
            case ParkingApronConstance.GZJG_STATE_OUTING:
                initial = initial.concat(getString(R.string.gzjg_state_five));
                break;
        }
        UiMessageHandler.setTextAsync(gzjgStatusText, initial);
    }

    /**
     * bindViews also sets this label to the error text, so it reads as error until this method is
     * called with true.
     */
    @Override
    public void initChange(boolean status) {
        UiMessageHandler.setTextAsync(initStatusText, status ? getString(R.string.init_status_complete)
                : getString(R.string.init_status_error));
    }

    @Override
    public void isConnect(boolean status) {
        UiMessageHandler.setTextAsync(connectStatusText, status ? getString(R.string.connected)
                : getString(R.string.disconnected));
    }

    /**
     * The observer is removed first, so the activity is no longer registered while the controller
     * exits. The field is then nulled, which makes a still-pending handler message do nothing.
     * Both services are stopped through the application context, and the MessageLogger listener is
     * removed just before the superclass call.
     */
    @Override
    protected void onDestroy() {
        controller.removeObserver(this);
        controller.exit();
        controller = null;
        MyApplication.getInstance().stopService(new Intent(MyApplication.getInstance(), PullService.class));
        MyApplication.getInstance().stopService(new Intent(MyApplication.getInstance(), DriverService.class));
        MessageLogger.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Re-reads every status value each time the activity comes to the foreground, so the views
     * match the controller's current state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshStatus();
    }

    /**
     * Mirror of commandMessageArrive for the receive list, with the same hidden-panel skip and
     * UI-thread refresh.
     */
    @Override
    public void receiveMessageArrive(final String msg) {
        if (!isLogVisible()) {
            return;
        }

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (receiveAdapter != null) {
                            receiveAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The code string is appended as it is; the bean's empty default leaves only the label.
     */
    @Override
    public void sensorErrorCodeChange(String code) {
        UiMessageHandler.setTextAsync(sensorErrorText, getString(R.string.sensor_error).concat(code));
    }

    /**
     * Temperatures arrive in tenths of a degree. They are divided by 10.0 and formatted with #.#,
     * which keeps at most one decimal and drops a trailing zero: 235 shows 23.5℃, 240 shows 24℃,
     * and the bean's unset -999 shows -99.9℃.
     */
    @Override
    public void temperatureChange(int temperature, int cold, int hot) {
        DecimalFormat decimalformat = new DecimalFormat("#.#");
        String temper = decimalformat.format(temperature / 10.0);
        UiMessageHandler.setTextAsync(temperatureText, getString(R.string.temperature).concat(temper).concat("℃"));

        String colder = decimalformat.format(cold / 10.0);
        UiMessageHandler.setTextAsync(coldTemperatureText, getString(R.string.cold_temperature).concat(colder).concat("℃"));

        String warmer = decimalformat.format(hot / 10.0);
        UiMessageHandler.setTextAsync(hotTemperatureText, getString(R.string.hot_temperature).concat(warmer).concat("℃"));
    }

    /**
     * Like ampereChange, with a V suffix.
     */
    @Override
    public void voltageChange(String voltage) {
        UiMessageHandler.setTextAsync(voltageText, getString(R.string.voltage).concat(voltage).concat("V"));
    }

    @Override
    public void motorErrorCodeChange(String code) {
        UiMessageHandler.setTextAsync(motorErrorText, getString(R.string.motor_error).concat(code));
    }

    /**
     * The activity becomes an observer before init, so callbacks raised during init already reach
     * it. The port comes from CommonConstance.HSTJP_PORT, which MyApplication.onCreate sets. The
     * file logger is initialised after the controller has been started.
     */
    private void initController() {
        controller.addObserver(this);
        controller.init(CommonConstance.HSTJP_PORT);

        FileLogger.getInstance().initialize();
    }

    /**
     * Each adapter gets the list MessageLogger returns and reads it on every getCount and getView.
     * The listener is added only after both adapters are set, so arrival callbacks find them
     * assigned.
     */
    private void initLists() {
        logPanel = findViewById(R.id.log_panel);
        commandListView = findViewById(R.id.list_view_first);
        receiveListView = findViewById(R.id.list_view_second);
        commandAdapter = new LogAdapter(MessageLogger.getInstance().getCommandMessages());
        receiveAdapter = new LogAdapter(MessageLogger.getInstance().getReceiveMessages());
        commandListView.setAdapter(commandAdapter);
        receiveListView.setAdapter(receiveAdapter);

        MessageLogger.getInstance().addListener(this);
    }

    /**
     * Registers this activity for every button and the title, then caches the status text views.
     * The simulate-USB button shows only when the enabled_simulate_usb resource is true. It keeps
     * its listener while hidden, and the timed handler message triggers the same action in either
     * case.
     */
    private void bindViews() {

        Button openCover = findViewById(R.id.cover_open_operation);
        Button closeCover = findViewById(R.id.cover_close_operation);
        Button openUav = findViewById(R.id.uav_open_close);
        Button openRemoter = findViewById(R.id.remoter_open_close);
        Button closeGzjg = findViewById(R.id.gzjg_close_operation);
        Button openGzjg = findViewById(R.id.gzjg_open_operation);
        Button chargingOpen = findViewById(R.id.charging_open_operation);
        Button chargingClose = findViewById(R.id.charging_close_operation);
        Button reboot = findViewById(R.id.reboot);
        Button startFly = findViewById(R.id.set_start_fly);
        Button overFly = findViewById(R.id.set_over_fly);
        Button btnSimulationPlugUsb = findViewById(R.id.simulation_plugs_usb);

        TextView titleText = findViewById(R.id.right_activity_title);

        titleText.setOnClickListener(this);
        openCover.setOnClickListener(this);
        closeCover.setOnClickListener(this);
        openUav.setOnClickListener(this);
        openRemoter.setOnClickListener(this);
        closeGzjg.setOnClickListener(this);
        openGzjg.setOnClickListener(this);
        chargingOpen.setOnClickListener(this);
        chargingClose.setOnClickListener(this);
        reboot.setOnClickListener(this);
        startFly.setOnClickListener(this);
        overFly.setOnClickListener(this);
        btnSimulationPlugUsb.setOnClickListener(this);

        btnSimulationPlugUsb.setVisibility(getResources().getBoolean(R.bool.enabled_simulate_usb) ? View.VISIBLE : View
                .GONE);

        connectStatusText = findViewById(R.id.connect_status);
        initStatusText = findViewById(R.id.init_status);
        gzjgStatusText = findViewById(R.id.gzjg_status);
        chargingStatusText = findViewById(R.id.charage_status);
        temperatureText = findViewById(R.id.temperature);
        coldTemperatureText = findViewById(R.id.cold_temperature);
        hotTemperatureText = findViewById(R.id.hot_temperature);
        voltageText = findViewById(R.id.voltage);
        ampereText = findViewById(R.id.ampere);
        coverStatusText = findViewById(R.id.cover_status);
        sensorErrorText = findViewById(R.id.sensor_error);
        motorErrorText = findViewById(R.id.motor_error);
        versionText = findViewById(R.id.version_name);

        initStatusText.setText(getString(R.string.init_status_error));
        // The version shown is a fixed string in code, not one read from the package.
        versionText.setText("v".concat("1.6.3.211112"));
    }

    /**
     * False until initLists has assigned the panel, and false while the panel is hidden; the
     * message callbacks use it to skip refreshes.
     */
    private boolean isLogVisible() {
        return logPanel != null && this.logPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Adapter over a list of log lines. It reads the list at each call, so after a notify it shows
     * whatever the list holds at that moment.
     */
    private class LogAdapter extends BaseAdapter {

        private List<String> items;

        public LogAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position itself, not the text; getView reads items directly, so nothing here
         * uses the returned object.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list offers one and inflates item_layout otherwise, with no
         * parent. Each row's title view gets the line at its position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_layout, null);
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(items.get(position));
            return convertView;
        }

    }

}
