/*
 * Lists payment methods in a vertical RecyclerView and reports either the chosen method's id or a
 * cancel to an OnSelectedListener. refreshView copies the list from setData into the adapter in
 * onCreate and again after each show, so data set before show is displayed. Item clicks read the
 * id from the list field by adapter position, so the field and the adapter contents must stay in
 * step.
 */
package io.github.alrerel.igniter.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;

import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.common.utils.ImageUtil;
import io.github.alrerel.igniter.model.PayWayModel;

import java.util.ArrayList;
import java.util.List;

public class PayDialog extends Dialog{

    Context mContext;
    OnSelectedListener listener;

    private RecyclerView mRecyclerPay;
    private TextView mTxtBtnCancel;

    /**
     * setData replaces this list rather than copying it, and each refresh reloads the adapter's
     * items from it.
     */
    private List<PayWayModel> list = new ArrayList<>();
    private CommonRecyclerAdapter<PayWayModel> adapter;

    public PayDialog(Context context, OnSelectedListener listener) {
        super(context, R.style.alert_dialog);
        this.mContext = context;
        this.listener = listener;
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        setCanceledOnTouchOutside(false);
        mRecyclerPay = findViewById(R.id.recycler_pay);
        mTxtBtnCancel = findViewById(R.id.txt_btn_cancel);
        mTxtBtnCancel.setOnClickListener(view -> {
            if (listener!=null)
                listener.cancel();
        });


        adapter = new CommonRecyclerAdapter<PayWayModel>(mContext, R.layout.item_pay, list) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, PayWayModel item, int position) {
                // Types "1" to "3" pick a bundled icon, and any other type leaves resId at 0.
                int resId = 0;
                switch (item.getType()){
                    case "1":resId = R.drawable.pay1;break;
                    case "2":resId = R.drawable.pay2;break;
                    case "3":resId = R.drawable.pay3;break;
                }
                ImageUtil.setimg(PayDialog.this.mContext,resId, helper.getView(R.id.img_pay), 0);
                helper.setText(R.id.txt_name, item.getName());
            }
        };

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter.setOnItemClickListener((holder, view, position) -> {
            // The position indexes the list field, which matches the rows only after a refresh, so
            // call show again after setData on a dialog that is already visible.
            listener.pay(list.get(position).getId());
        });

        // 设置布局管理器
        mRecyclerPay.setLayoutManager(mLayoutManager);
        // 设置适配器
        mRecyclerPay.setAdapter(adapter);

        refreshView();
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    void refreshView() {
        // Clearing before addAll keeps repeated shows from duplicating rows.
        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
    }

    public interface OnSelectedListener {
        void cancel();
        void pay(String payId);//支付
    }


    public List<PayWayModel> getList() {
        return list;
    }

    public PayDialog setData(List<PayWayModel> list) {
        this.list = list;
        return this;
    }
}
