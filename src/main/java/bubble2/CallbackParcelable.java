/*
 * Parcelable holder that hands out a Callback whose invoke does nothing. Writing to a parcel
 * stores no data, and reading one back builds a fresh holder with its own do-nothing callback.
 */
package bubble2;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.Callback;

public class CallbackParcelable implements Parcelable {
  private Callback callback = new Callback() {
    public void invoke(Object... args) {
    }
  };
  
  /**
   * Reads nothing from the parcel, which matches writeToParcel writing nothing.
   */
  protected CallbackParcelable(Parcel in) {

  }

  public static final Parcelable.Creator<CallbackParcelable> CREATOR = new Parcelable.Creator<CallbackParcelable>() {
    
    public CallbackParcelable createFromParcel(Parcel in) {
      return new CallbackParcelable(in);
    }

    public CallbackParcelable[] newArray(int size) {
      return new CallbackParcelable[size];
    }
  };

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    
  }

  public Callback getCallback() {
    return callback;
  }
}
