package events;

import com.dormeto.model.Trip;

/**
 * Events of the bubble, the popup and the trip clients. Every method does nothing, except those
 * that hand an event on to the one that handles it.
 */
public abstract class BubbleEventListener {

    public void onServiceStop() {
    }

    public void onOpenApp() {
    }

    public void onBubbleClick() {
    }

    public void onTrashEntered() {
    }

    public void onLocationChanged(double latitude, double longitude) {
    }

    public void onTripAvailable() {
    }

    public void onTripFound(Trip trip) {
    }

    public void onTripNotFound() {
        onSearchEnded();
    }

    public void onSearchEnded() {
    }

    public void onTripRemoved(String tripReference) {
        onRouteChanged(tripReference);
    }

    public void onRouteChanged(String tripReference) {
    }

    /**
     * The driver pressed accept in the popup.
     */
    public void onAcceptTrip(Trip trip) {
        onTripAccepted(trip);
    }

    public void onTripAccepted(Trip trip) {
    }

    /**
     * The backend took the accept.
     */
    public void onTripAccepted() {
        onOpenApp();
    }

    public void onTripIconClicked(Trip trip) {
        onTripRejected(trip);
    }

    public void onTripRejected(Trip trip) {
    }

    /**
     * The backend took the reject.
     */
    public void onTripRejected() {
    }

    public void onTripTimeout(Trip trip) {
        onTripDismissed(trip);
    }

    public void onTripDismissed(Trip trip) {
    }

    public void onTripCancelled() {
    }
}
