/*
 * Main screen with four pages in a ViewPager2 driven by a bottom RadioGroup. Swiping is disabled,
 * so the page changes only when a radio is checked or when toBuyFragment or toIndexFragment move
 * the pager. Each page change re-checks its radio, and onCheckedChanged then restyles the bars and
 * container and sets the page, which keeps the two in step. The third tab needs a non-empty
 * Constants.TOKEN and otherwise sends the user to LoginActivity. Child pages send string commands
 * to sendMessage, and onDestroy sends a disconnect request.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.common.constants.Constants;
import io.github.alrerel.igniter.common.utils.BarUtils;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.fragment.BuyFragment;
import io.github.alrerel.igniter.fragment.IndexFragment;
import io.github.alrerel.igniter.fragment.MyFragmentPagerAdapter;

import java.io.IOException;

import me.jessyan.autosize.internal.CustomAdapt;

public class Main2Activity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, IndexFragment.IndexListener, BuyFragment.BuyListener, CustomAdapt {
    private RelativeLayout mRelContainer;
    private Context mContext = this;
    /**
     * Counts back presses inside a 2 s window; onBackPressed exits when it reaches 2.
     */
    private int isExit = 0;
    private ViewPager2 vpager;
    private RadioGroup rg_tab_bar;
    private RadioButton rb1, rb2, rb3, rb4;
    private ImageView mImgBg;
    /**
     * Pager positions of the four pages, in the same order as the radios rb1 to rb4.
     */
    public static final int PAGE_1ST = 0;
    public static final int PAGE_2ND = 1;
    public static final int PAGE_3RD = 2;
    public static final int PAGE_4TH = 3;

    private MyFragmentPagerAdapter mAdapter;
    private Window window;
    private int flag = 0;

    private int screenHeight = 0;
    private int statusBarHeight = 0;
    private int navBarHeight = 0;
    private int availableHeight = 0;
    private int bottomHeight = 0;
    /**
     * Last tab accepted by onCheckedChanged: 1 index, 2 buy, 3 invite, 4 myself, and 0 before any.
     * It is used to restore the radio when the invite tab is refused.
     */
    private int checkBtnFlag = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = getWindow();
        setContentView(R.layout.activity_main2);
        // API 30 and above use the platform call, and older releases use WindowCompat plus
        // setFitsSystemWindows on the decor view; in both cases content is not drawn behind the
        // system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(true);
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, true);
            window.getDecorView().setFitsSystemWindows(true);
        }
        mAdapter = new MyFragmentPagerAdapter(this);
        bindViews();
    }

    /*
     * 登陆/注册页面 切换过来 .. .. 显示首页
     * */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Login and Register return to the first page; NodeList and any other value leave the page
        // unchanged.
        if (intent.hasExtra("from")) {
            String stage = intent.getStringExtra("from");
            switch (stage) {
                case "Login":
                case "Register":
                    toIndexFragment();
                    break;
                case "NodeList":
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup rg, int checkedId) {

        // Each case records the tab, sets container padding and bar colors, and jumps to its page
        // without animation; e.g. rb_index gives status bar #001f3f and navigation bar #09375f.
        switch (checkedId) {
            case R.id.rb_index:
                checkBtnFlag = 1;
                BarUtils.setContainerPadding(mRelContainer, true, false);
                rg_tab_bar.setBackgroundResource(R.drawable.bottom);
                window.setStatusBarColor(Color.parseColor("#001f3f"));
                window.setNavigationBarColor(Color.parseColor("#09375f"));
                mRelContainer.setBackgroundColor(Color.parseColor("#001f3f"));
                vpager.setCurrentItem(PAGE_1ST, false);
                break;
            case R.id.rb_buy:
                checkBtnFlag = 2;
                BarUtils.setContainerPadding(mRelContainer, true, false);
                rg_tab_bar.setBackgroundResource(R.drawable.bottom);
                window.setStatusBarColor(Color.parseColor("#001f3f"));
                window.setNavigationBarColor(Color.parseColor("#09375f"));
                mRelContainer.setBackgroundColor(Color.parseColor("#001f3f"));
                vpager.setCurrentItem(PAGE_2ND, false);
                break;
            case R.id.rb_invite:
                // Without a token, the previously recorded radio is checked again, which re-enters
                // this method for that tab and restores its page and colors, and then the login
                // screen opens; when checkBtnFlag is 0 no radio is re-checked.
                if (!hasToken()) {
                    switch (checkBtnFlag) {
                        case 1:
                            rb1.setChecked(true);
                            break;
                        case 2:
                            rb2.setChecked(true);
                            break;
                        case 4:
                            rb4.setChecked(true);
                            break;
                    }
                    startLoginActivity(mContext);
                } else {
                    checkBtnFlag = 3;
                    // Only this tab passes false as the first padding flag and uses the black bar
                    // background and a #000000 container.
                    BarUtils.setContainerPadding(mRelContainer, false, false);
                    rg_tab_bar.setBackgroundResource(R.drawable.bottom_black);
                    window.setStatusBarColor(Color.parseColor("#09375f"));
                    window.setNavigationBarColor(Color.parseColor("#09375f"));
                    mRelContainer.setBackgroundColor(Color.parseColor("#000000"));
                    vpager.setCurrentItem(PAGE_3RD, false);
                }
                break;
            case R.id.rb_myself:
                checkBtnFlag = 4;
                BarUtils.setContainerPadding(mRelContainer, true, false);
                rg_tab_bar.setBackgroundResource(R.drawable.bottom);
                window.setStatusBarColor(Color.parseColor("#09375f"));
                window.setNavigationBarColor(Color.parseColor("#09375f"));
                mRelContainer.setBackgroundColor(Color.parseColor("#09375f"));
                vpager.setCurrentItem(PAGE_4TH, false);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Each press increments the count and posts a reset 2000 ms later, so two presses within
        // two seconds exit. A press at 0 s makes it 1, and a press at 1.5 s makes it 2 and calls
        // System.exit(0). If the second press comes at 2.5 s instead, the count has already reset
        // to 0 and only reaches 1.
        isExit++;
        ToastUtil.show("再按一次退出应用");
        if (isExit == 2) {
            System.exit(0);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isExit = 0;
            }
        }, 2000);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (flag == 0) {
            flag = 1;
        }
    }

    /*
     * 子页面 发来 跳转信号
     * */
    @Override
    public void sendMessage(String res) {
        // Commands from the child pages; unknown strings are ignored.
        switch (res) {
            case "toBuyFragment":
                toBuyFragment();
                break;
            case "toIndexFragment":
                toIndexFragment();
                break;
            case "finish":
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {

        LogHelper.LogE("ssssuu", "111");
        // stop runs before super.onDestroy; its callback only logs and touches no views.
        stop();
        LogHelper.LogE("ssssuu", "333");

        super.onDestroy();
    }

    private void bindViews() {
        mRelContainer = findViewById(R.id.rel_container);
        rg_tab_bar = findViewById(R.id.rg_tab_bar);
        rb1 = findViewById(R.id.rb_index);
        rb2 = findViewById(R.id.rb_buy);
        rb3 = findViewById(R.id.rb_invite);
        rb4 = findViewById(R.id.rb_myself);
        mImgBg = findViewById(R.id.img_bg);

        rg_tab_bar.setOnCheckedChangeListener(this);

        vpager = findViewById(R.id.vpager);
        // With four pages, a limit of 3 keeps every page within range of any current page, so all
        // four stay created.
        vpager.setOffscreenPageLimit(3);
        vpager.setAdapter(mAdapter);
        vpager.setCurrentItem(PAGE_1ST, false);
        // 禁掉滑动
        vpager.setUserInputEnabled(false);
        // Checking a radio here triggers onCheckedChanged, which applies that tab's styling and,
        // for the third page, runs the token check. Checking an already checked radio fires
        // nothing, so the two listeners do not loop.
        vpager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                switch (position) {
                    case PAGE_1ST:
                        rb1.setChecked(true);
                        break;
                    case PAGE_2ND:
                        rb2.setChecked(true);
                        break;
                    case PAGE_3RD:
                        rb3.setChecked(true);
                        break;
                    case PAGE_4TH:
                        rb4.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }


    /**
     * Styling follows through onPageSelected, which checks rb2 when the page actually changes.
     */
    public void toBuyFragment() {
        vpager.setCurrentItem(PAGE_2ND, false);
    }

    public void toIndexFragment() {
        vpager.setCurrentItem(PAGE_1ST, false);
    }

    /*
    * 检查 token
    * */
    public static void checkToken(Context context) {
        // Opens LoginActivity only when Constants.TOKEN equals the empty string, the same test
        // that hasToken negates.
        if ("".equals(Constants.TOKEN)) {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    /*
     * 是否存在 Token
     * */
    public static Boolean hasToken() {
        return !"".equals(Constants.TOKEN);
    }

    /*
     * 发现 没有Token ，跳转登录页
     * */
    public static void startLoginActivity(Context context) {
        // Starts LoginActivity without any check; onCheckedChanged tests hasToken before calling
        // it.
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    void stop() {
        // Sends an authenticated GET to disconnect; a failure is ignored and success is only
        // logged.
        OKHttpUtil.getInstance().getWithToken(mContext, "disconnect", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                LogHelper.LogE("ssssuu", "222");
            }
        });
    }

    @Override
    public float getSizeInDp() {
        // For AndroidAutoSize, with isBaseOnWidth false, layouts are scaled so the screen height
        // counts as 736 dp.
        return 736;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }
}
