package mobi.talsavia.flutter.sqba.shop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import mobi.talsavia.flutter.sqba.function.CancelableCallback;

/** Records each purchase outcome, in order. */
class RecordingCallback implements CancelableCallback<Void> {
    final List<String> outcomes = new ArrayList<>();

    @Override
    public void onSuccess(Void result) {
        outcomes.add("success");
    }

    @Override
    public void onFail(Exception e) {
        outcomes.add("fail");
    }

    @Override
    public void onCancel() {
        outcomes.add("cancel");
    }

    /** Runs the main looper until count outcomes have come, or five seconds have passed. */
    void await(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (outcomes.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
