package com.fenvozo.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.sdk.MessengerSDK;

/**
 * A game's part in the messenger: it sets the signed-in player, tells the SDK when it resumes and
 * pauses, and opens the messenger from a button. The player is member 100001 of the stand-in.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Star Knights");
        AccountModel account = new AccountModel();
        account.setMemberNo("100001");
        account.setAccessToken("token-100001");
        account.setMarketGameId("MG001");
        account.setGameId("G001");
        account.setCharacterNo("11");
        account.setCharacterName("Hero");
        account.setPlatformName("Kim Minjun");
        MessengerSDK.getInstance().setAccountModel(account);

        Button messenger = new Button(this);
        messenger.setText("Messenger");
        messenger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessengerSDK.getInstance().openMessenger(GameActivity.this, null);
            }
        });
        setContentView(messenger);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MessengerSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        MessengerSDK.getInstance().onPause(this);
        super.onPause();
    }
}
