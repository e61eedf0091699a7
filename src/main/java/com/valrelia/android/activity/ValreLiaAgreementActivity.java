/*
 * Shows the agreement layout and closes the screen when its back control is tapped.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valrelia.android.utils.ResourceIds;

/** Shows the user agreement; the back button closes it. */
public class ValreLiaAgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutRes.agreementLayout);
		findViewById(ResourceIds.IdRes.agreementBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish pops this activity, returning to the screen that started it.
				finish();
			}
		});
	}
}
