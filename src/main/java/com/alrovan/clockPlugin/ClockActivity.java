/*
 * Runs a location-gated clock-in screen. After storage, location and (on Android 6+)
 * system-settings permissions are granted, it fetches the user's clock-in rules through ClockModel
 * into handler. clockUi then turns the rules into circles and markers on the map and starts
 * location updates. Each fix goes through BDAbListener to mHandler, which measures the distance to
 * every area, sets isInCompany and re-frames the camera. A tap on a clock button passes network,
 * GPS and range checks, then goes through ClockModel.isClock, dialog and ClockModel.clock, and
 * each result comes back to handler to redraw the status panels.
 */
package com.alrovan.clockPlugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.Point;
import com.baidu.mapapi.utils.DistanceUtil;
import com.alrovan.clockPlugin.base.IView;
import com.alrovan.clockPlugin.entity.Clock;
import com.alrovan.clockPlugin.entity.ClockInfo;
import com.alrovan.clockPlugin.entity.IsClock;
import com.alrovan.clockPlugin.entity.Position;
import com.alrovan.clockPlugin.entity.PositionAll;
import com.alrovan.clockPlugin.entity.User;
import com.alrovan.clockPlugin.util.DialogUtil;
import com.alrovan.clockPlugin.util.LoadingDialog;
import com.alrovan.clockPlugin.util.MResource;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.bean.Permissions;
import com.qw.soul.permission.callbcak.CheckRequestPermissionsListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 打卡activity
 */
public class ClockActivity extends AppCompatActivity implements SensorEventListener, IView {

    /**
     * Bound in init, each id resolved at run time by its resource name through
     * MResource.getIdByName.
     */
    private ImageView ivBack, ivMenu, ivThirdImg;
    private MapView mapView;
    private TextView tvTime, tvTime2, tvState, tvClockTime, tvThirdState, tvThirdToast, tvThirdTime, tvThirdUpdate;
    private LinearLayout linOne, linThird, linClock, linClockScope;
    //管理上下文的context
    private Context context;
    /**
     * Starts false and is set only by the network callback from isConnect(), or forced true below
     * Lollipop. Both clock buttons refuse to act while it is false.
     */
    private boolean isConnect;
    //网络状态的回调 销毁时注销
    private ConnectivityManager.NetworkCallback networkCallback;
    //百度地图配置
    private LocationClient locationClient;
    /**
     * Built in getLocationClientOption and handed to locationClient, so settings changed here
     * after setLocOption are not applied.
     */
    private LocationClientOption locationClientOption;
    /**
     * Rebuilt both on every location fix and on every heading change, so the map dot always pairs
     * the latest known position with the latest heading.
     */
    private MyLocationData myLocationData;

    //地图缩放大小
    private float mZoomScale = 18;
    //百度地图
    private BaiduMap baiduMap;
    //中间位置
    private LatLng mCenterPos;

    //解析打卡范围信息的list
    private List<Position> positionList;
    //获取打卡位置到打卡中心的距离
    private List<Double> mDistanceList;
    //dialog
    private LoadingDialog loadingDialog;
    //传感器 监听手机方向
    private SensorManager mSensorManager;

    //记录xy的方向
    private double lastX, mCurrentLat, mCurrentLon;
    /**
     * Heading from the orientation sensor, truncated to whole degrees in onSensorChanged and
     * reused by the location listener.
     */
    private float mCurrentDirection;

    //打卡相关对象的
    private User user;
    /**
     * Reply of the already-clocked query; dialog reads its clock time for the late and early-leave
     * prompts.
     */
    private IsClock isClock;
    /**
     * Result of a successful clock call; only its time, status and rule time are copied into
     * clockInfo.
     */
    private Clock clock;
    /**
     * Null until handler case 0 arrives. clock() dereferences it, but clock() is only reached once
     * isInCompany is true, which needs location fixes, and those start only inside clockUi after
     * this field is set.
     */
    private ClockInfo clockInfo;

    //判断是否在打卡范围的
    private boolean isInCompany = false;

    /**
     * 业务相关的handler
     */
    @SuppressLint({"SetTextI18n", "ResourceAsColor"})
    private Handler handler = new Handler() {
        // Receives ClockModel replies on the main thread, with msg.what choosing the case: 0 is
        // the clock info, 1 is the clocked-status reply, 2 is a successful clock, and 3 is a
        // failed operation.
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                //获取打卡信息
                case 0:
                    // When the flag is not "true", only the message is shown and clockUi is
                    // skipped, so no areas are drawn and location updates never start.
                    clockInfo = (ClockInfo) msg.obj;
                    //打卡信息获取成功
                    if (clockInfo.getClockFlag().equals("true")) {
                        //UI设置
                        clockUi();
                    } else {
                        // The empty-string prefix turns a null message into the text "null"
                        // instead of throwing.
                        Toast.makeText(context, "" + clockInfo.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                //获取是否打卡的信息
                case 1:
                    // The status string is parsed with Integer.valueOf, so a non-numeric status
                    // throws NumberFormatException; a status other than 1, 2 or 3 is ignored by
                    // dialog.
                    isClock = (IsClock) msg.obj;
                    //弹出对应的dialog
                    dialog(Integer.valueOf(isClock.getStatus()));
                    break;
                //打卡
                case 2:
                    //打卡成功
                    Toast.makeText(context, "打卡成功", Toast.LENGTH_SHORT).show();
                    //获取打卡信息
                    clock = (Clock) msg.obj;
                    //更新打卡信息
                    clockInfo.setClockTime(clock.getClockTime());
                    // The coordinates in clockInfo stay unchanged, so the clockUi call below
                    // rebuilds positionList from the same areas and restarts the location client.
                    clockInfo.setClockStatus(clock.getClockStatus());
                    clockInfo.setRuleTime(clock.getRuleTime());
                    //更新打卡ui
                    clockUi();
                    break;
                //操作失败
                case 3:
                    // Instead of trusting local state after a failure, the clock info is fetched
                    // again so the panels match what the server reports.
                    Toast.makeText(context, "操作失败 请重试", Toast.LENGTH_SHORT).show();
                    //重新刷新接口
                    ClockModel.getClockInfo(handler, context, user);
                    break;
            }
        }
    };

    /**
     * 百度定位的监听
     */
    private BDAbstractLocationListener BDAbListener = new BDAbstractLocationListener() {

        // Stores the raw coordinates so onSensorChanged can rebuild the map dot with a new heading
        // between fixes.
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            mCurrentLat = bdLocation.getLatitude();
            mCurrentLon = bdLocation.getLongitude();

            //内存里面刷新
            myLocationData = new MyLocationData.Builder()
                    .direction(mCurrentDirection)
                    .latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude())
                    .build();

            //内存设置打点
            baiduMap.setMyLocationData(myLocationData);
            // 第一个参数是定位模式，包括跟随模式，旋转模式和普通定位模式。
            // 第二个参数是否开启方向
            // 第三个参数是指定图标
            baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

            //数据回传回来
            Message message = new Message();
            // The Message keeps the default what of 0. mHandler does not check what, so every
            // message it receives is treated as a BDLocation.
            message.obj = bdLocation;
            //返回数据刷新ui
            mHandler.sendMessage(message);
        }
    };

    /**
     * 刷新view的handler
     */
    private Handler mHandler = new Handler() {

        // Location messages are the only ones that reach handleMessage; the time ticker run is
        // also posted on this handler, but a posted Runnable is executed directly and bypasses
        // handleMessage.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // positionList is always built before this runs, because locationClient.start() is
            // called only at the end of clockUi's parsing loop.
            BDLocation location = (BDLocation) msg.obj;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            //获取位置点到目前范围的距离
            mDistanceList = new ArrayList<>();
            for (int i = 0; i < positionList.size(); i++) {
                //添加进去
                mDistanceList.add(DistanceUtil.getDistance(positionList.get(i).getLatLng(), latLng));
            }
            //每次定位重新判断是否在打卡范围之内
            isInCompany = false;
            // The first area whose distance is within its range wins. For example, an area with
            // range 200 and a distance of 150 puts the user inside, which hides the map and shows
            // the scope panel.
            for (int i = 0; i < positionList.size(); i++) {
                //在打卡范围之内
                if (mDistanceList.get(i) <= positionList.get(i).getRange()) {
                    //地图隐藏 打卡范围显示
                    mapView.setVisibility(View.GONE);
                    linClockScope.setVisibility(View.VISIBLE);
                    isInCompany = true;
                    break;
                }
            }
            //如果不在
            if (!isInCompany) {
                //地图显示
                linClockScope.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                // The map view is shown again whenever no area contains the user, so the view
                // flips back and forth as fixes cross a boundary.
                isInCompany = false;
            }
            //地图刷新大小显示
            setMapZoomScale(latLng);

        }
    };

    //获取当前时间的信息
    private Runnable run = new Runnable() {
        // Rewrites the hour and minute views every 1000 ms. It is rescheduled on mHandler and
        // stopped by removeCallbacks(run) in onDestroy.
        @Override
        public void run() {
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
            SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
            Date date = new Date(System.currentTimeMillis());
            tvTime.setText(hourFormat.format(date));
            tvTime2.setText(minuteFormat.format(date));
            // Each run schedules the next one, so a single post in initMap keeps the clock ticking
            // until the callback is removed.
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The order matters: the map SDK is initialised before setContentView inflates the layout
     * holding the MapView, and init binds the views before initMap touches mapView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
         */
        SDKInitializer.initialize(getApplicationContext());
        //设置使用的坐标类型为 BD09LL
        SDKInitializer.setCoordType(CoordType.BD09LL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar is tinted only from Lollipop, where Window.setStatusBarColor exists.
            getWindow().setStatusBarColor(Color.parseColor("#4577BE"));
        }
        // The layout is looked up by name, like every other resource in this class.
        setContentView(MResource.getIdByName(this, "layout", "activity_clock"));

        // init must run first, because it sets context and mapView, and initMap and the GPS check
        // below both use them.
        init();

        initMap();

        //判断gps定位是否开启 没有开启 点击出发dialog 到定位设置页面
        if (!isLocServiceEnable(context)) {
            // Only the GPS provider is checked, so a device with only network location enabled
            // still gets this prompt.
            DialogUtil.showDialog(context, "请前往设置开启GPS定位", new DialogUtil.OnDialogListener() {
                @Override
                public void onPositive() {
                    //跳转界面 进行定位开启
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void onNegative() {
                    Toast.makeText(context, "定位失败 请开启GPS定位", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * 打卡
     */
    private void clock() {
        //有打卡地点
        if (clockInfo.getClockFlag().equals("true")) {
            //判段是否已经打过卡
            ClockModel.isClock(handler, context, user);
        } else {
            // Reached when the rules carry no valid clock place; the server message is shown and
            // no clock request is made.
            Toast.makeText(context, "" + clockInfo.getMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    //根据返回打卡信息类型弹出不同的打卡信息对话框
    private void dialog(Integer status) {
        // Status 1 clocks in at once. Status 2 (late) and status 3 (leaving early) ask for
        // confirmation first and clock only on the positive button. Any other status does nothing.
        switch (status) {
            //工作日尚未开始打卡
            case 1:
                //打卡
                ClockModel.clock(handler, context, user);
                break;
            //迟到
            case 2:
                // The time from the clocked-status reply is shown in the prompt; the negative
                // button simply closes it without clocking.
                DialogUtil.showDialogToast(context, "你迟到了", isClock.getClockTime(), new DialogUtil.OnDialogListener() {
                    @Override
                    public void onPositive() {
                        //打卡
                        ClockModel.clock(handler, context, user);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                break;
            //早退
            case 3:
                // Same flow as the late case: clock only if the user confirms.
                DialogUtil.showDialogToast(context, "你早退了", isClock.getClockTime(), new DialogUtil.OnDialogListener() {
                    @Override
                    public void onPositive() {
                        //打卡
                        ClockModel.clock(handler, context, user);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                break;
        }
    }

    /**
     * 获取到打卡信息的ui
     */
    @SuppressLint("SetTextI18n")
    private void clockUi() {
        //先判断返回的打卡地点是否正常
        if (clockInfo.getCoordinate().size() == 0) {
            // With an empty coordinate list the method returns before positionList is replaced and
            // before location starts, so isInCompany stays false and clocking is blocked.
            Toast.makeText(context, "没有配置打卡地点 不能打卡", Toast.LENGTH_SHORT).show();
            return;
        }
        //地图范围解析
        positionList = new ArrayList<>();
        // Latitude, longitude and range arrive as strings and are parsed with Double.valueOf and
        // Integer.valueOf, so a malformed value throws NumberFormatException. The range is used as
        // the circle radius and is compared with DistanceUtil's distance in mHandler.
        for (int i = 0; i < clockInfo.getCoordinate().size(); i++) {
            LatLng latLng = new LatLng(Double.valueOf(clockInfo.getCoordinate().get(i).getLatitude()), Double.valueOf(clockInfo.getCoordinate().get(i).getLongitude()));
            Position position = new Position(latLng, Integer.valueOf(clockInfo.getCoordinate().get(i).getRange()));
            positionList.add(position);
            //设置范围
            setCircleOptions(latLng, position.getRange());
            //设置公司打点
            setMarkerOptions(latLng, MResource.getIdByName(context, "mipmap", "ic_clock_position"));
        }

        //地图缩放
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(positionList.get(0).getLatLng()).zoom(mZoomScale).build());
        // The first fix then re-frames the camera through setMapZoomScale, so this first view is
        // centred on area 0 at the stored zoom, which is 18 at the start.
        baiduMap.animateMapStatus(update);
        //开始定位
        locationClient.start();

        //设置打卡信息
        tvClockTime.setText(clockInfo.getRuleTime());

        // Status codes: 1 and 4 are pending clock-ins (clock panel shown), 2 and 5 are normal, 3
        // is late and 6 is an early leave (result panel shown). Any other code leaves both panels
        // as they were.
        if ("1".equals(clockInfo.getClockStatus())) {
            //上班待打卡
            linOne.setVisibility(View.VISIBLE);
            linThird.setVisibility(View.GONE);
            tvState.setText("上班打卡");
        } else if ("2".equals(clockInfo.getClockStatus())) {
            //上班正常打卡
            linOne.setVisibility(View.GONE);
            linThird.setVisibility(View.VISIBLE);
            tvThirdState.setText("上班·正常");
            tvThirdState.setTextColor(Color.parseColor("#5B7D29"));
            tvThirdToast.setText(clockInfo.getRuleTime());
            tvThirdToast.setTextColor(Color.parseColor("#5B7D29"));
            tvThirdTime.setText(clockInfo.getClockTime());
            tvThirdTime.setTextColor(Color.parseColor("#000000"));
            // Normal results use the green state text with a black time, while late and early
            // results use black state text with a red time and a different icon.
            ivThirdImg.setImageResource(MResource.getIdByName(this, "mipmap", "ic_clock_zc"));
        } else if ("3".equals(clockInfo.getClockStatus())) {
            //迟到打卡
            linOne.setVisibility(View.GONE);
            linThird.setVisibility(View.VISIBLE);
            tvThirdState.setText("上班·迟到");
            tvThirdState.setTextColor(Color.parseColor("#000000"));
            tvThirdToast.setText(clockInfo.getRuleTime());
            tvThirdToast.setTextColor(Color.parseColor("#000000"));
            tvThirdTime.setText(clockInfo.getClockTime());
            tvThirdTime.setTextColor(Color.parseColor("#BB544B"));
            ivThirdImg.setImageResource(MResource.getIdByName(this, "mipmap", "ic_clock_zt_cd"));
            // Only the late case hides the update link; the other cases leave its visibility
            // unchanged.
            tvThirdUpdate.setVisibility(View.GONE);
        } else if ("4".equals(clockInfo.getClockStatus())) {
            //下班待打卡
            linOne.setVisibility(View.VISIBLE);
            linThird.setVisibility(View.GONE);
            tvState.setText("下班打卡");
        } else if ("5".equals(clockInfo.getClockStatus())) {
            //下班正常打卡
            linOne.setVisibility(View.GONE);
            linThird.setVisibility(View.VISIBLE);
            tvThirdState.setText("下班·正常");
            tvThirdState.setTextColor(Color.parseColor("#5B7D29"));
            tvThirdToast.setText(clockInfo.getRuleTime());
            tvThirdToast.setTextColor(Color.parseColor("#5B7D29"));
            tvThirdTime.setText(clockInfo.getClockTime());
            tvThirdTime.setTextColor(Color.parseColor("#000000"));
            ivThirdImg.setImageResource(MResource.getIdByName(this, "mipmap", "ic_clock_zc"));
        } else if ("6".equals(clockInfo.getClockStatus())) {
            //早退打卡
            linOne.setVisibility(View.GONE);
            linThird.setVisibility(View.VISIBLE);
            tvThirdState.setText("下班·早退");
            tvThirdState.setTextColor(Color.parseColor("#000000"));
            tvThirdToast.setText(clockInfo.getRuleTime());
            tvThirdToast.setTextColor(Color.parseColor("#000000"));
            tvThirdTime.setText(clockInfo.getClockTime());
            tvThirdTime.setTextColor(Color.parseColor("#BB544B"));
            ivThirdImg.setImageResource(MResource.getIdByName(this, "mipmap", "ic_clock_zt_cd"));
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // context is the activity itself. Toasts, dialogs and ClockModel calls throughout the
        // class use it.
        context = this;
        loadingDialog = new LoadingDialog.Builder(context).create();
        //获取数据
        Intent intent = getIntent();
        if (intent != null) {
            // Credentials, service name, base URL and header all come from the launching intent; a
            // missing extra becomes null inside User.
            user = new User(intent.getStringExtra("name"), intent.getStringExtra("pass"), intent.getStringExtra("serviceName"), intent.getStringExtra("baseUrl"), intent.getStringExtra("header"));
        }

        ivBack = findViewById(MResource.getIdByName(this, "id", "iv_back"));
        ivMenu = findViewById(MResource.getIdByName(this, "id", "iv_menu"));
        mapView = findViewById(MResource.getIdByName(this, "id", "bmapView"));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //结束当前acitivty
                finish();
            }
        });
        // The menu button has a listener that does nothing.
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        linOne = findViewById(MResource.getIdByName(this, "id", "lin_one"));
        tvTime = findViewById(MResource.getIdByName(this, "id", "tv_time"));
        tvTime2 = findViewById(MResource.getIdByName(this, "id", "tv_time2"));

        linClock = findViewById(MResource.getIdByName(this, "id", "lin_clock"));
        // Three checks run in order: network first, then GPS, then range. Each failure shows
        // feedback and returns before clock() is reached.
        linClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断是否联网
                if (!isConnect) {
                    Toast.makeText(context, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                //判断gps定位是否开启 没有开启 点击出发dialog 到定位设置页面
                if (!isLocServiceEnable(context)) {
                    // The method returns right after showing the dialog, so turning GPS on in
                    // settings needs a second tap to clock.
                    DialogUtil.showDialog(context, "请前往设置开启GPS定位", new DialogUtil.OnDialogListener() {
                        @Override
                        public void onPositive() {
                            //跳转界面 进行定位开启
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }

                        @Override
                        public void onNegative() {
                            Toast.makeText(context, "定位失败 请开启GPS定位", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                //判断是否在范围内
                if (isInCompany) {
                    //判断是否迟到早退 弹出dialog 打卡
                    clock();
                } else {
                    Toast.makeText(context, "未在打卡范围内 禁止打卡", Toast.LENGTH_SHORT).show();
                }
            }
        });
        linClockScope = findViewById(MResource.getIdByName(this, "id", "lin_clock_scope"));
        tvState = findViewById(MResource.getIdByName(this, "id", "tv_state"));
        View tvPoint = findViewById(MResource.getIdByName(this, "id", "tv_point"));
        // tv_point blinks with the flash animation, loaded by name.
        tvPoint.setAnimation(AnimationUtils.loadAnimation(this, MResource.getIdByName(this, "anim", "flash")));
        tvClockTime = findViewById(MResource.getIdByName(this, "id", "tv_clock_time"));

        linThird = findViewById(MResource.getIdByName(this, "id", "lin_third"));
        tvThirdState = findViewById(MResource.getIdByName(this, "id", "tv_third_state"));
        tvThirdToast = findViewById(MResource.getIdByName(this, "id", "tv_third_toast"));
        tvThirdTime = findViewById(MResource.getIdByName(this, "id", "tv_third_time"));
        ivThirdImg = findViewById(MResource.getIdByName(this, "id", "iv_third_img"));
        tvThirdUpdate = findViewById(MResource.getIdByName(this, "id", "tv_third_update"));
        // Applies exactly the same network, GPS and range checks as linClock before calling
        // clock().
        tvThirdUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断是否联网
                if (!isConnect) {
                    Toast.makeText(context, "请检查网络是否连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                //判断gps定位是否开启 没有开启 点击出发dialog 到定位设置页面
                if (!isLocServiceEnable(context)) {
                    DialogUtil.showDialog(context, "请前往设置开启GPS定位", new DialogUtil.OnDialogListener() {
                        @Override
                        public void onPositive() {
                            //跳转界面 进行定位开启
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }

                        @Override
                        public void onNegative() {
                            Toast.makeText(context, "定位失败 请开启GPS定位", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                //判断是否在范围内
                if (isInCompany) {
                    //判断是否迟到早退 弹出dialog 打卡
                    clock();
                } else {
                    Toast.makeText(context, "未在打卡范围内 禁止打卡", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 判断当前网络状态
     */
    private void isConnect() {
        // Below Lollipop there is no way to register a callback here, so the connection is assumed
        // to be up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //获取系统服务 ConnectivityManager
            ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
            //主要判断请求结果是否存在网络状态
            if (cwjManager != null) {
                //API level 21 * 检查是否存在网络并连接
                cwjManager.requestNetwork(new NetworkRequest.Builder().build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        //网络连接成功
                        super.onAvailable(network);
                        //有网
                        isConnect = true;
                        //在没有请求接口成功获取 但是没请求到接口的时候才刷新
                        if (linOne.getVisibility() == View.GONE && linThird.getVisibility() == View.GONE) {
                            //加载数据
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //刷新数据
                                    ClockModel.getClockInfo(handler, context, user);
                                }
                            });
                        }
                    }

                    // Setting the flag false makes both clock buttons refuse to act until
                    // onAvailable fires again.
                    @Override
                    public void onLost(Network network) {
                        //在设置中配置的网络不可用
                        super.onLost(network);
                        //没网
                        isConnect = false;
                    }
                });
            }
        } else {
            //其他设备
            isConnect = true;
        }
    }

    /**
     * 设置打卡范围
     *
     * @param dirLanLog 打卡中心经纬度
     * @param range     打卡范围
     */
    private void setCircleOptions(LatLng dirLanLog, int range) {
        // A null centre is skipped silently. The circle's radius is the area's range, so the drawn
        // circle matches the range test in mHandler.
        if (dirLanLog == null) {
            return;
        }
        //圆
        CircleOptions circle = new CircleOptions()
                //圆中心
                .fillColor(0x4057FFF8)
                .center(dirLanLog)
                .stroke(new Stroke(1, 0xB6FFFFFF))
                .radius(range);
        // Overlays are added and never removed, so each clockUi run adds another set.
        baiduMap.addOverlay(circle);
    }

    /**
     * 设置打卡中心点
     *
     * @param latLng  打卡中心点经纬度
     * @param mipmapId 打卡中心点图片资源
     */
    private void setMarkerOptions(LatLng latLng, int mipmapId) {
        // A null position is skipped. The icon is resolved from a mipmap id looked up by name in
        // clockUi.
        if (latLng == null) {
            return;
        }
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(mipmapId);
        MarkerOptions ooA = new MarkerOptions()
                .position(latLng)
                .icon(icon);
        baiduMap.addOverlay(ooA);
    }

    /**
     * 设置图像的字体
     *
     * @param latLng  图像的位置
     * @param color 字体颜色
     * @param name     字体内容
     */
    private void setTextOption(LatLng latLng, String name, String color) {
        // Shows the name as a bold, centred 14sp label inside an info window at the given point.
        if (latLng == null) {
            return;
        }
        TextView tvText = new TextView(getApplicationContext());
        tvText.setPadding(0, 23, 0, 0);
        //设置文字字体
        tvText.setTypeface(Typeface.DEFAULT_BOLD);
        tvText.setTextSize(14f);
        //文字居中
        tvText.setGravity(Gravity.CENTER);
        tvText.setText(name);
        //设置字体颜色
        tvText.setTextColor(Color.parseColor(color));
        //创建InfoWindow展示的view
        InfoWindow window = new InfoWindow(tvText, latLng, 170);
        //显示InfoWindow
        baiduMap.showInfoWindow(window);
    }

    /**
     * 获取当前用户如何利于打卡范围
     *
     * @param mLatLng 当前位置
     */
    private void setMapZoomScale(LatLng mLatLng) {
        // getZoomScale also sets mCenterPos, so it must run before mCenterPos is read in the else
        // branch. With no areas the camera centres on the user; otherwise it centres on the
        // midpoint between the user and the nearest area.
        if (positionList.size() == 0) {
            //当前位置和原始位置的大小
            mZoomScale = getZoomScale(mLatLng);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(mLatLng, mZoomScale));
        } else {
            //当前位置和原始位置的大小
            mZoomScale = getZoomScale(mLatLng);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(mCenterPos, mZoomScale));
        }
    }

    /**
     * 获取当前位置和离当前位置最近的打卡位置
     *
     * @param mLatLng 当前位置
     */
    private float getZoomScale(LatLng mLatLng) {
        // Builds a bounding box from at most two points, the user's position and the nearest area,
        // then picks a zoom level from the box's diagonal.
        List<Double> listLong = new ArrayList<>();
        List<Double> listLat = new ArrayList<>();
        //当前位置
        if (mLatLng != null) {
            listLong.add(mLatLng.longitude);
            listLat.add(mLatLng.latitude);
        }
        //最近位置
        if (positionList.size() != 0) {
            // getMin builds and sorts the distance list on each call, so it runs twice here. It
            // depends on mDistanceList having been filled for this fix.
            listLong.add(getMin().longitude);
            listLat.add(getMin().latitude);
        }
        //最大跟最小的经纬度
        double LongMAx = listLong.get(0);
        double LongMin = listLong.get(0);
        double LatMAx = listLat.get(0);
        double LatMin = listLat.get(0);
        //计算彼此之间的距离
        for (int i = 0; i < listLong.size(); i++) {
            //最大的经度是多少
            LongMAx = Math.max(LongMAx, listLong.get(i));
            //最小的经度是多少
            LongMin = Math.min(LongMin, listLong.get(i));
        }
        for (int i = 0; i < listLat.size(); i++) {
            //最大的纬度是多少
            LatMAx = Math.max(LatMAx, listLat.get(i));
            //最小的纬度是多少
            LatMin = Math.min(LatMin, listLat.get(i));
        }
        // Pairing the maximum latitude with the maximum longitude makes the measured distance the
        // diagonal of the box, not just one side.
        LatLng mMaxPos = new LatLng(LatMAx, LongMAx);
        LatLng mMinPos = new LatLng(LatMin, LongMin);

        //2点之间的距离
        int distance = (int) getDistance(mMaxPos, mMinPos);
        //获取中间的point
        mCenterPos = new LatLng((LatMAx + LatMin) / 2, (LongMAx + LongMin) / 2);

        //缩放的范围
        int[] level = new int[]{2500000, 2000000, 1000000, 500000, 200000, 100000, 50000, 25000, 20000,
                10000, 5000, 2000, 1000, 500, 100, 50, 20, 0};
        //找到第一个小于距离的级别
        int currentZoomScale = 0;
        // Counts the table entries that are still at least the distance, then adds 4. A distance
        // of 800 passes entries 0 to 12 (1000) and stops at 500, giving 13 + 4 = 17. A distance of
        // 30 gives 16 + 4 = 20. A distance of 0, or the -1 error value, passes all 18 entries and
        // gives 22.
        while (currentZoomScale < 18 && level[currentZoomScale] >= distance) {
            currentZoomScale++;
        }
        return currentZoomScale + 4;
    }

    /**
     * 两个位置之间的距离
     *
     * @param mMaxPos 大位置
     * @param mMinPos 小位置
     */
    public double getDistance(LatLng mMaxPos, LatLng mMinPos) {
        // Returns -1 when either point is null; getZoomScale then maps this to the closest zoom.
        if (mMaxPos == null || mMinPos == null) {
            return -1;
        }
        //坐标转换
        Point mMaxPoint = CoordUtil.ll2point(mMaxPos);
        // The distance is measured between the SDK's converted map points, not with DistanceUtil.
        // A null conversion also yields -1.
        Point mMinPoint = CoordUtil.ll2point(mMinPos);
        if (mMaxPoint == null || mMinPoint == null) {
            return -1;
        }

        return CoordUtil.getDistance(mMaxPoint, mMinPoint);
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        //移除第二个view
        mapView.removeViewAt(1);
        //隐藏比例尺
        mapView.showScaleControl(false);
        //隐藏缩放按钮
        mapView.showZoomControls(false);

        //循环刷新时间
        mHandler.post(run);

        // The sensor manager is fetched here, but the orientation listener is registered only
        // after permissions succeed, because onSensorChanged needs baiduMap.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        //权限申请
        permission();
    }

    /**
     * 安卓6.0权限申请
     */
    private void permission() {
        // Asks for storage and location permissions together. Any refusal finishes the activity.
        // When all are granted, Android 6+ additionally needs the write-settings permission,
        // granted on a separate settings screen.
        SoulPermission.getInstance().checkAndRequestPermissions(Permissions.build(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), new CheckRequestPermissionsListener() {
            @Override
            public void onAllPermissionOk(Permission[] allPermissions) {
                //判断当前系统的版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Without write-settings permission, the settings screen is opened with
                    // request code 1, and setup continues in onActivityResult instead of here.
                    boolean canWrite = Settings.System.canWrite(context);
                    if (!canWrite) {
                        DialogUtil.showDialog(context, "需要允许修改系统设置", new DialogUtil.OnDialogListener() {
                            @Override
                            public void onPositive() {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // Request code 1 is what onActivityResult checks to either finish
                                // or rerun this whole method.
                                startActivityForResult(intent, 1);
                            }

                            @Override
                            public void onNegative() {
                                Toast.makeText(context, "请允许修改系统设置", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        // initBaiduMap must come before the sensor registration and the info
                        // fetch: onSensorChanged writes to baiduMap, and clockUi draws on baiduMap
                        // and starts locationClient.
                        initBaiduMap();
                        mSensorManager.registerListener(ClockActivity.this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
                        //进来获取数据
                        ClockModel.getClockInfo(handler, context, user);

                        //判断当前网络
                        isConnect();
                    }
                } else {
                    // Below Android 6 the write-settings step is skipped and setup goes straight
                    // to the map, sensor, info fetch and network callback.
                    initBaiduMap();
                    mSensorManager.registerListener(ClockActivity.this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
                    //进来获取数据
                    ClockModel.getClockInfo(handler, context, user);

                    //判断当前网络
                    isConnect();
                }

            }

            @Override
            public void onPermissionDenied(Permission[] refusedPermissions) {
                // Refusing any one of the four permissions closes the screen.
                Toast.makeText(context, "请检查权限是否开启", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //修改系统设置页面返回后仍不允许修改系统设置 (该页面不返回RESULT_OK)
        if (requestCode == 1 && !Settings.System.canWrite(context)) {
            // Request code 1 comes back from the write-settings screen. A still-missing permission
            // closes the activity, while a granted one reruns permission(), which then reaches the
            // setup branch.
            Toast.makeText(context, "请允许修改系统设置", Toast.LENGTH_SHORT).show();
            finish();
        } else if (requestCode == 1) {
            //已允许 重新检查权限 初始化地图和数据
            permission();
        }
    }

    /**
     * 判断GPS是否开启
     *
     * @param context 上下文
     * @return true 表示开启
     */
    public boolean isLocServiceEnable(Context context) {
        // Only the GPS provider counts; network-based location alone returns false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // gps定位
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gps) {
            return true;
        }
        return false;
    }


    /**
     * 初始化百度地图
     */
    private void initBaiduMap() {
        //获取地图控制器对象
        baiduMap = mapView.getMap();
        // Runs only on the permission success path, so baiduMap and locationClient stay null if
        // permissions are refused. onResume and onStop check baiduMap for this reason.
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        //初始化定位的数据 设置定位配置信息，位置图标功能，是否开启方向。
        baiduMap.setMyLocationEnabled(true);
        //定位地图配置信息
        getLocationClientOption();
    }

    /**
     * 手机方向改变的时候
     *
     * @param event 传感器事件
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // On the orientation sensor, values[DATA_X] is the azimuth in degrees. The dot is
        // refreshed only when the reading moves more than 1 degree from the previous event; for
        // example, 10.0, 10.8 and 11.6 never trigger a refresh.
        double x = event.values[SensorManager.DATA_X];
        if (Math.abs(x - lastX) > 1.0) {
            // The cast truncates, so 45.9 is stored as 45. Before the first fix, the stored
            // coordinates are still 0.
            mCurrentDirection = (int) x;
            //重新刷新到内存中
            myLocationData = new MyLocationData.Builder()
                    .direction(mCurrentDirection)
                    .latitude(mCurrentLat)
                    .longitude(mCurrentLon)
                    .build();

            //内存设置打点
            baiduMap.setMyLocationData(myLocationData);
        }
        // lastX tracks every event, not just the last applied one, so the 1-degree threshold
        // compares consecutive readings.
        lastX = x;
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * 设置定位的一些参数
     */
    public void getLocationClientOption() {
        //初始化定位信息,配置定位参数
        locationClientOption = new LocationClientOption();
        //高精度定位
        locationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // The coordinate type matches the BD09LL type set in onCreate, so fixes, area coordinates
        // and DistanceUtil all use the same system.
        locationClientOption.setCoorType("bd09ll");//定位回来的坐标类型为百度坐标
        // Every fix at this interval recomputes all area distances, isInCompany and the camera
        // zoom in mHandler.
        locationClientOption.setScanSpan(2000); //设置发起定位请求的间隔，连续定位的时候需要 单位ms
        locationClientOption.setIsNeedAddress(true);//定位可以回调地址信息
        locationClientOption.setIsNeedLocationDescribe(true);
        locationClientOption.setNeedDeviceDirect(true);//设置定位结果包含手机机头的方向
        locationClientOption.setLocationNotify(true);//设置是否当GPS有效时按照1S/1次频率输出GPS结果。
        locationClientOption.setIgnoreKillProcess(true);//设置stop的时候不杀死定位进程

        // This later call wins, so the location description ends up off despite the true set
        // above.
        locationClientOption.setIsNeedLocationDescribe(false);//不需要位置描述
        locationClientOption.setIsNeedLocationPoiList(false);//不需要周边POI
        locationClientOption.SetIgnoreCacheException(false);//设置定位SDK是否主动搜集CRASH信息
        locationClientOption.setOpenGps(true);//设置定位需要定位使用GPS定位
        locationClientOption.setIsNeedAltitude(false);//不需要海拔信息


        //初始化百度声明类
        locationClient = new LocationClient(this);
        // 设置定位参数
        locationClient.setLocOption(locationClientOption);
        // 注册定位监听接口
        locationClient.registerLocationListener(BDAbListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //同步地图的生命周期
        mapView.onResume();
        // Re-registers the orientation listener only once setup has created baiduMap; onStop
        // unregisters it under the same check.
        if (null != baiduMap) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The MapView must follow the activity lifecycle: paused here, resumed in onResume and
        // destroyed in onDestroy.
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != baiduMap) {
            // Unregistering in onStop means the heading is not tracked while the screen is hidden.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        //销毁监示器
        if (null != BDAbListener && null != locationClient) {
            // The listener is removed before stopping, so no fix reaches mHandler while the client
            // shuts down.
            locationClient.unRegisterLocationListener(BDAbListener);
        }
        //关闭定位
        if (null != locationClient && locationClient.isStarted()) {
            // stop() is called only when the client was started, which happens only after a
            // successful clockUi.
            locationClient.stop();
        }
        //注销网络状态的回调
        if (null != networkCallback) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        // mapView is destroyed and cleared after the location and network callbacks are detached.
        mapView.onDestroy();
        mapView = null;

        if (mHandler != null) {
            // Stops the one-second ticker. Any location message already queued on mHandler is not
            // removed here.
            mHandler.removeCallbacks(run);
        }

        super.onDestroy();
    }

    @Override
    public void showLoading() {
        // Shows the loading dialog created in init; it is the IView hook used to signal a request
        // in progress.
        loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        // Dismisses the same loading dialog instance.
        loadingDialog.dismiss();
    }

    /**
     * 获取最短距离的经纬度
     */
    private LatLng getMin() {
        // Pairs each area with its distance from the latest fix by index, so it requires
        // mDistanceList to be filled for the current positionList.
        List<PositionAll> positionAllList = new ArrayList<>();
        for (int i = 0; i < positionList.size(); i++) {
            PositionAll positionAll = new PositionAll(positionList.get(i).getLatLng(), mDistanceList.get(i));
            positionAllList.add(positionAll);
        }
        // 按距离从小到大排序，第0个对象是最近的
        Collections.sort(positionAllList, new Comparator<PositionAll>() {
            @Override
            public int compare(PositionAll o1, PositionAll o2) {
                // Explicit comparisons order by ascending distance; equal distances return 0, and
                // the stable sort keeps their original order.
                if (o1.getDistance() < o2.getDistance()) {
                    return -1;
                } else if (o1.getDistance() > o2.getDistance()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        // Index 0 is the nearest area after sorting. The list is never empty here, because
        // setMapZoomScale only reaches this call when positionList has entries.
        return positionAllList.get(0).getLatLng();
    }
}
