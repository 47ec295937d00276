/*
 * Appends this button's fixed string to the shared dr1.enteredNumber on each click and shows the
 * result in the number view.
 */
package belvedex.tekst.tv;

import android.view.View;
import android.widget.TextView;

public class NumberClickListener implements View.OnClickListener {
String entered="";
public NumberClickListener(String entered)
{
	super();
	this.entered=entered;
}

@Override
public void onClick(View v) {
	dr1.enteredNumber=dr1.enteredNumber + entered; 
	TextView num = dr1.viewNumber.findViewById(R.id.number);
	num.setText(dr1.enteredNumber);
	// Only at exactly three characters are KnapTrykket set and showsite called.
	if (dr1.enteredNumber.length()==3)
	{
             dr1.KnapTrykket=1;
             dr1.myApp.showsite();
	}

}

}
