/*
 * Describes the Config.Get request: the constructor fills the parameter map once, and the
 * overridden getters pass the command name, response class, method code and a copy of the
 * parameters to the parent class.
 */
package com.galratix.android.api.mobile.config;

import com.galratix.android.api.mobile.DmmApiRequestCreatedHelper;
import com.galratix.android.api.mobile.DmmApiResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Config.Getコマンドのリクエストを生成するヘルパークラス。
 */
public class DmmConfigGetRequestCreateHelper extends DmmApiRequestCreatedHelper {
    //コマンド定数
    public static final String CONFIG_GET_COMMAND = "Config.Get";

    //パラメータ定数
    public static final String PARAMETER_DEVICE = "device";

    /**
     * パラメータ
     */
    private Map<String, String> mParams = new HashMap<>();

    /**
     * コンストラクタ。
     *
     * @param endPoint    エンドポイントURL
     * @param isEmulation エミュレータの場合true
     */
    public DmmConfigGetRequestCreateHelper(String endPoint, boolean isEmulation) {
        super(endPoint);
        // パラメータを作成
        if (isEmulation) {
            // Only an emulator run adds the device parameter; on a real device the map stays
            // empty.
            mParams.put(PARAMETER_DEVICE, "emulator");
        }
    }

    @Override
    public Class<? extends DmmApiResponse> getResponseClass() {
        return DmmConfigGetResponse.class;
    }


    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public Map<String, String> getParameter() {
        // A copy is returned so a caller that edits the result cannot change the parameters of
        // later calls.
        return new HashMap<>(mParams);
    }

    @Override
    public String getCommand() {
        return CONFIG_GET_COMMAND;
    }
}
