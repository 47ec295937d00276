/*
 * Builds the number in MyWidgetConfigure's static state, shows it, and closes the dialog rather
 * than loading a page.
 */
package belvedex.tekst.tv;

import android.view.View;

import belvedex.tekst.tv.widget.MyWidgetConfigure;

public class NumberClickListenerWidget implements View.OnClickListener {
String entered="";
public NumberClickListenerWidget(String entered)
{
	super();
	this.entered=entered;
}
@Override
public void onClick(View v) {
	MyWidgetConfigure.enteredNumber=MyWidgetConfigure.enteredNumber + entered; 
	MyWidgetConfigure.setText(MyWidgetConfigure.enteredNumber);
	// Dismisses only when the length reaches exactly three.
	if (MyWidgetConfigure.enteredNumber.length()==3)
	{
		MyWidgetConfigure.dismissDialog();
	}

}

}
