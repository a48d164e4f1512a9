/*
 * Dashboard activity plus its view model, which tracks the driver's current order. The activity
 * puts DashboardTabsFragment in the content view, is the Application's active context between
 * onStart and onStop, and maps its five menu items to screens. ViewModel loads the session on the
 * STP executor, then listens through one shared Observer to committed changes of the session and
 * of the current order; each change reruns update, which posts a new OrderViewState.
 */
package com.torvirex.taximan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.lifecycle.MutableLiveData;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.QueryCriteria;
import com.torvirex.taximan.orderui.DashboardTabsFragment;
import com.torvirex.taximan.orderui.ListOfOrdersActivity;
import com.torvirex.taximan.regionui.RegionsOverviewActivity;

import java.util.Observer;

/**
 * The screen after sign-in: DashboardTabsFragment with the order, messages, plot and map tabs, and
 * a menu to the other screens.
 */
public class DashboardActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyCustomActionbarStyle();
        setTitle(Application.getInstance().getSettings().getAppTitle());
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DashboardTabsFragment()).commit();
    }

    /**
     * While started, the dashboard shows a new offer itself: it is the active context, and hands
     * back to the Application (background) when it stops.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Application.getInstance().setActiveContext(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only hands back when still active, so a context that made itself active meanwhile is
        // left in place.
        if (Application.getInstance().getActiveContext() == this)
            Application.getInstance().setActiveContext(Application.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 5 must match the cases in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.menu_outbound);
        menu.add(0, 2, 0, R.string.menu_regions);
        menu.add(0, 3, 0, R.string.menu_past_orders);
        menu.add(0, 4, 0, R.string.help);
        menu.add(0, 5, 0, R.string.menu_sounds);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                startActivity(new Intent(this, OutboundCommunicationActivity.class));
                return true;
            case 2:
                startActivity(new Intent(this, RegionsOverviewActivity.class));
                return true;
            case 3:
                startActivity(new Intent(this, ListOfOrdersActivity.class));
                return true;
            case 4:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case 5:
                startActivity(new Intent(this, SoundsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ViewState {
        /**
         * The session's current order; null when there is none or it has reached a final status.
         */
        public static class OrderViewState extends ViewState {
            private final Order mOrder;

            public OrderViewState(Order order) {
                mOrder = order;
            }

            public Order getOrder() {
                return mOrder;
            }
        }
    }

    /**
     * viewState follows the session's order_id to the orders row with that remote_id, and is
     * posted again on every committed change of the session or of that order.
     */
    public static class ViewModel extends androidx.lifecycle.ViewModel {
        public final MutableLiveData<ViewState.OrderViewState> viewState = new MutableLiveData<>();
        public final MutableLiveData<String> viewPagerCurrentItemPosition = new MutableLiveData<>();

        private Session mSession;
        private Order mOrder;
        /**
         * Notifications come with a Model array whose first element is the changed model. A
         * committed Session replaces mSession, so a new order_id is picked up by the update that
         * follows.
         */
        private final Observer mObserver = (o, arg) -> {
            if (((Model[]) arg)[0] instanceof Session)
                mSession = (Session) ((Model[]) arg)[0];
            update();
        };

        public ViewModel() {
            // The session is read on the STP executor, not the calling thread, which is why update
            // posts with postValue.
            Application.getInstance().getSTPExecutor().execute(() -> {
                mSession = Application.getInstance().getSession();
                if (mSession != null)
                    mSession.getCommittedObservable().addObserver(mObserver);
                update();
            });
        }

        /**
         * Runs from the executor task and from the observer, so it is synchronized to keep mOrder
         * and the observer registered on it in step.
         */
        private synchronized void update() {
            Order order = null;
            try {
                Long orderId = mSession == null ? null : mSession.getLong("order_id");
                // An order_id that is null, zero or negative means no order; for example 0 leaves
                // order null, and the posted state carries null.
                if (orderId != null && orderId > 0)
                    order = Application.getInstance().getDatabase().findOrInstantiate(
                        Order.class, new QueryCriteria().add("remote_id", orderId));
            } catch (Model.NoSuchAttributeException | Database.Exception e) {
                e.printStackTrace();
            }
            // Compared by reference: the observer moves only when findOrInstantiate returns
            // another instance, so the old order stops notifying this model.
            if (order != mOrder) {
                if (mOrder != null)
                    mOrder.getCommittedObservable().deleteObserver(mObserver);
                if (order != null)
                    order.getCommittedObservable().addObserver(mObserver);
                mOrder = order;
            }
            // A wrapper is always posted; only its order is null, both when there is no order and
            // when the order has a final status.
            viewState.postValue(new ViewState.OrderViewState(order == null || order.attainedFinalStatus() ? null : order));
        }

        @Override
        protected void onCleared() {
            // Both observers are removed so committed changes no longer reach a cleared model.
            if (mSession != null)
                mSession.getCommittedObservable().deleteObserver(mObserver);
            if (mOrder != null)
                mOrder.getCommittedObservable().deleteObserver(mObserver);
        }
    }
}
