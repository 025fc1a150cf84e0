/*
 * Shows the operator_help layout and closes the screen when its help_layout view is tapped, so the
 * whole help area serves as the close control.
 */
package tw.com.ralvotra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import tw.com.ralvotra.utility.R;

public class OperatorHelpActivity extends Activity
{
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.operator_help);
    findViewById(R.id.help_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }
}
