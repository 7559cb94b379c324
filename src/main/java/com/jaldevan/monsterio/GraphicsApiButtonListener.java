/*
 * Click handler that writes its fixed GraphicsApi into a GameActivityParameters object and asks
 * MonsterioActivity to load the game with those parameters.
 */
package com.jaldevan.monsterio;

import android.view.View;

import com.selrarix.gameframework.GameActivityParameters;
import com.selrarix.gameframework.GraphicsApi;

class GraphicsApiButtonListener implements View.OnClickListener
{
    public GraphicsApiButtonListener(MonsterioActivity activity, GameActivityParameters gameParameters, GraphicsApi graphicsApi)
    {
        m_activity = activity;
        m_gameParameters = gameParameters;
        m_graphicsApi = graphicsApi;
    }

    @Override
    public void onClick(View view)
    {
        // Changes the caller's parameter object in place, so the choice stays in it after loadGame
        // returns.
        m_gameParameters.graphicsApi = m_graphicsApi;

        m_activity.loadGame(m_gameParameters);
    }

    private GraphicsApi m_graphicsApi;
    private MonsterioActivity m_activity;
    private GameActivityParameters m_gameParameters;
}
