/*
 * Abstract source of a menu tab, parameterized by its state type. Subclasses supply the main and
 * preference menus, cover tag reader and writer, state holder, current state, tab id, title and
 * visibility. Playback service and per-audio state are optional hooks whose defaults return null,
 * so callers must handle a source that has neither.
 */
package io.landaria.player.menu;

import io.landaria.player.Datas.device.FragmentHolder;
import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Datas.main.AbsAudios;
import io.landaria.player.Datas.states.AbsState;
import io.landaria.player.Fragments.MenuFragment;
import io.landaria.player.Fragments.PrefFragment;
import io.landaria.player.Helpers.CoverImageTagScanner;
import io.landaria.player.Helpers.CoverImageTagWriter;
import io.landaria.player.Services.PlaybackListener;

public abstract class MenuSource<T extends AbsState<?>> {
    public abstract MenuController createMainMenu(MenuFragment menuFragment);

    public abstract CoverImageTagWriter getWriter();

    public abstract CoverImageTagScanner getScanner();

    public abstract MainPrefHolder createPrefMenu(PrefFragment prefFragment);

    public abstract FragmentHolder getStateSource();

    public abstract T getState();

    public abstract int getTabId();

    public abstract String getTitle();

    public abstract boolean getVisible();

    public PlaybackListener getService() {
        return null;
    }

    public MenuSourceState createState(AbsAudio audio) {
        return null;
    }

    /**
     * Fragment holder exposing an audio collection and a position within it. The protected
     * constructor passes nulls to the superclass.
     */
    public static final class MenuSourceState extends FragmentHolder {

        private AbsAudios<?> source;
        private int position;

        public final int getPosition() {
            return position;
        }

        public final AbsAudios<?> getSource() {
            return source;
        }

        protected MenuSourceState() {
            super(null, null);
        }
    }
}
