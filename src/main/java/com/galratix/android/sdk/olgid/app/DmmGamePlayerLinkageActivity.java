/*
 * Receives an ID linkage intent, stores the credentials it carries in the matching auth agent,
 * then launches the app's launcher activity and finishes itself. The is_sandbox extra selects
 * either the sandbox agent, which gets unique, secure and user IDs, or the emulator agent, which
 * gets unique and secure IDs. Both paths call logout before saving, so the new IDs are written
 * after whatever logout does.
 */
package com.galratix.android.sdk.olgid.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galratix.android.sdk.olgid.auth.emulator.DmmOlgIdEmulatorAuthAgent;
import com.galratix.android.sdk.olgid.auth.sandbox.DmmOlgIdSandboxAuthAgent;
import com.galratix.android.util.Util;

public final class DmmGamePlayerLinkageActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    final boolean isSandbox;
    if (intent.hasExtra(Keys.IS_SANDBOX)) {
      // The extra goes through toString before Boolean.valueOf, so both a boolean true and the
      // string "true" in any case select sandbox; any other value selects production.
      isSandbox = Boolean.valueOf(intent.getExtras().get(Keys.IS_SANDBOX).toString());
    } else {
      isSandbox = false;
    }
    if (isSandbox) {
      // サンドボックスモード
      final String uniqueId = intent.getStringExtra(Keys.Sandbox.UNIQUE_ID);
      final String secureId = intent.getStringExtra(Keys.Sandbox.SECURE_ID);
      final String userId = intent.getStringExtra(Keys.Sandbox.USER_ID);
      DmmOlgIdSandboxAuthAgent sandboxAgent = DmmOlgIdSandboxAuthAgent.getInstance(getApplicationContext());
      sandboxAgent.logout();
      sandboxAgent.saveUniqueId(uniqueId);
      sandboxAgent.saveSecureId(secureId);
      sandboxAgent.saveUserId(userId);
    } else {
      // 商用モード
      final String uniqueId = intent.getStringExtra(Keys.Production.UNIQUE_ID);
      final String secureId = intent.getStringExtra(Keys.Production.SECURE_ID);
      DmmOlgIdEmulatorAuthAgent authAgent = DmmOlgIdEmulatorAuthAgent.createInstance(getApplicationContext());
      authAgent.logout();
      authAgent.saveUniqueId(uniqueId);
      authAgent.saveSecureId(secureId);
    }
    // finish runs after the launch, so this activity leaves no screen of its own behind.
    startActivity(Util.findLauncherIntent(getApplicationContext()));
    finish();
  }

  /**
   * ID連携要求IntentのExtraデータのキー一覧
   */
  interface Keys {

    String IS_SANDBOX = "is_sandbox";

    interface Production {

      String UNIQUE_ID = "unique_id";
      String SECURE_ID = "secure_id";
    }

    interface Sandbox {

      String UNIQUE_ID = "sandbox_unique_id";
      String SECURE_ID = "sandbox_secure_id";
      String USER_ID = "sandbox_user_id";
    }
  }
}
