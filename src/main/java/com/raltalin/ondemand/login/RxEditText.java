package com.raltalin.ondemand.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.reactivex.Observable;

/**
 * Turns the text of an EditText into an Observable of Strings.
 */
class RxEditText {

    /**
     * Emits the current text on subscribe, then the new text on every change. The TextWatcher is
     * removed when the subscription is disposed.
     */
    static Observable<String> textChanges(final EditText editText) {
        return Observable.create(emitter -> {
            final TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    emitter.onNext(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            editText.addTextChangedListener(watcher);
            emitter.setCancellable(() -> editText.removeTextChangedListener(watcher));
            emitter.onNext(editText.getText().toString());
        });
    }
}
