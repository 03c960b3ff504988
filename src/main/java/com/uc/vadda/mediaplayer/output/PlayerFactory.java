/*
 * Chooses between the Apollo-backed and framework-backed Player and creates instances through a
 * lazily built singleton. selectPlayerType records the choice in playerType, createPlayer reads
 * it, and the two direct creators overwrite it, so getPlayerType reports the latest choice or
 * creation. Calling createPlayer without a prior selection yields a SystemPlayer.
 */
package com.uc.vadda.mediaplayer.output;

import android.content.Context;

import com.uc.vadda.mediaplayer.apollo.ApolloInitializer;

public class PlayerFactory {

    // 0 = system player, 2 = Apollo player
    private int playerType = 0;

    private PlayerFactory() {
    }

    /**
     * The holder class is loaded only on the first getInstance call, and JVM class initialization
     * makes that single construction thread-safe without locking.
     */
    private static class SingletonHolder {
        private static PlayerFactory instance = new PlayerFactory();
    }

    public static PlayerFactory getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * ensureInit runs only when useSystem is false; for example useSystem false with a successful
     * init gives 2, while useSystem true or a failed init gives 0.
     */
    public int selectPlayerType(boolean useSystem, Context context) {
        if (!useSystem && ApolloInitializer.ensureInit(context)) {
            playerType = 2;
        } else {
            playerType = 0;
        }

        return playerType;
    }

    public Player createPlayer(Context context) {
        return playerType == 2 ? createApolloPlayer(context)
                : createSystemPlayer(context);
    }

    public Player createSystemPlayer(Context context) {
        playerType = 0;
        return new SystemPlayer(context);
    }

    public Player createApolloPlayer(Context context) {
        playerType = 2;
        return new ApolloPlayer(context.getApplicationContext());
    }

    public int getPlayerType() {
        return playerType;
    }
}
