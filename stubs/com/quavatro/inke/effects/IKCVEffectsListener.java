// Stand-in for the native effects SDK's listener: the SDK is a native renderer that is not rebuilt.
package com.quavatro.inke.effects;

public interface IKCVEffectsListener {
    void onTriggered(String info);

    void onEffectPlayEnd(String effectInfo);

    void onGamePlay(String gameInfo);

    void onInfoReport(String info);
}
