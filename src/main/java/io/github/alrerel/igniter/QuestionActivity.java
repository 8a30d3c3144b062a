/*
 * Shows a numbered list of question titles fetched from the server, and each title shows or hides
 * its answer text when tapped. onCreate binds the views and builds an adapter over an empty list,
 * then sends a GET for the "question" path. The callback parses the body into QuestionResult. On
 * code 200 it posts the parsed items to the UI thread, where they are added to the adapter. Any
 * other code shows the server's "msg" value, and a network failure shows a generic error toast.
 */
package io.github.alrerel.igniter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.classic.adapter.BaseAdapterHelper;
import com.classic.adapter.CommonRecyclerAdapter;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.github.alrerel.igniter.common.utils.GsonUtil;
import io.github.alrerel.igniter.common.utils.JsonUtil;
import io.github.alrerel.igniter.common.utils.OKHttpUtil;
import io.github.alrerel.igniter.common.utils.ToastUtil;
import io.github.alrerel.igniter.model.QuestionResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QuestionActivity extends BaseActivity {
    /**
     * onCreate assigns this again, and the initializer already holds the same activity instance.
     */
    private Context mContext = this;
    private RecyclerView mRecyclerQuestion;
    private LinearLayout mLinBtnBack;
    private TextView mTxtTitle;
    private CommonRecyclerAdapter<QuestionResult> adapter;
    /**
     * The list handed to the adapter at construction, so rows come only from what getQuestionList
     * adds.
     */
    private List<QuestionResult> quesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // initView must run first, so the adapter exists before the request's callback tries to
        // add data to it.
        initView();
        initData();
    }

    private void initData() {
        getQuestionList();
    }

    private void initView() {
        getWindow().setStatusBarColor(Color.rgb(0, 31, 63));
        mLinBtnBack = findViewById(R.id.lin_btn_back);
        mTxtTitle = findViewById(R.id.txt_title);
        mRecyclerQuestion = findViewById(R.id.recycler_question);
        mLinBtnBack.setOnClickListener(v -> finish());
        mTxtTitle.setText("常见问题");
        adapter = new CommonRecyclerAdapter<QuestionResult>(QuestionActivity.this, R.layout.item_question, quesList) {
            @Override
            public void onUpdate(BaseAdapterHelper helper, QuestionResult item, int position) {
                // Numbering is one-based from the row position: the item at position 0 is shown as
                // "1." followed by its title.
                helper.setText(R.id.txt_title, position + 1 + "." + item.getTitle());
                // Content that is only whitespace is shown as an empty string instead of the
                // spaces themselves.
                if (item.getContent().trim().length() > 0) {
                    helper.setText(R.id.txt_content, item.getContent());
                } else {
                    helper.setText(R.id.txt_content, "");
                }
                // Each bind hides the answer again, so a recycled row never keeps the expanded
                // state of the item it showed before.
                helper.getView(R.id.txt_content).setVisibility(View.GONE);
                // The listener is set on each bind and captures this bind's helper, so a tap
                // toggles the answer of the row now shown.
                helper.getView(R.id.txt_title).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (helper.getView(R.id.txt_content).getVisibility() == View.VISIBLE) {
                            helper.getView(R.id.txt_content).setVisibility(View.GONE);
                        } else {
                            helper.getView(R.id.txt_content).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

        };
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerQuestion.setLayoutManager(manager);
        mRecyclerQuestion.setAdapter(adapter);
    }

    //获取常见问题列表
    private void getQuestionList() {
        OKHttpUtil.getInstance().get(mContext, "question", new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                ToastUtil.showErr();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The callback runs off the UI thread. The body can be read only once, so it is
                // kept as a string for both parsing and the msg lookup.
                String resultString = response.body().string();
                LogHelper.LogE("ssssQuset", resultString);
                QuestionResult model = GsonUtil.GsonToBean(resultString, QuestionResult.class);
                // The first title is logged only when the list is non-empty, so an empty result
                // never reaches get(0).
                if (model.getData() != null && !model.getData().isEmpty()) {
                    LogHelper.LogE("ssssQuset", model.getData().get(0).getTitle() + "");
                }
                if (model.getCode() == 200) {
                    // Adapter changes must happen on the UI thread, hence the post.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addAll(model.getData());
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // The message is read straight from the raw JSON, not from the parsed model.
                    ToastUtil.show(JsonUtil.getJsonItem(resultString,"msg"));
                }
            }
        });
    }

    @Override
    protected int getRootView() {
        return R.layout.activity_question;
    }
}
