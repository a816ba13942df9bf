/*
 * Lets the user enter, check and store a card number. Saving an empty field clears the card and
 * closes the screen. Otherwise the length must lie within bounds read from string resources and
 * the text must parse as a long, each failure showing an alert, before CouponManager validates the
 * number. The activity listens for the validation result from onCreate until onDestroy and closes
 * after the user confirms a success. The field is prefilled from the "card_number" preference.
 */
package net.quavivan.couponperks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.quavivan.countrymart.R;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, OnCardNumberValidatedListener, DialogInterface.OnClickListener
{
	/**
	 * Inclusive bounds: a length equal to either one is accepted.
	 */
	protected int minimumLength, maximumLength;
	
	@Override
	protected int getLayoutID()
	{
		return R.layout.settings;
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Both resource strings must be integers, or onCreate throws NumberFormatException.
		minimumLength = new Integer(this.getResources().getString(R.string.minimum_card_number_length));
		maximumLength = new Integer(this.getResources().getString(R.string.maximum_card_number_length));
		findViewById(R.id.saveAccountButton).setOnClickListener(this);
		TextView pleaseEnterTextView = (TextView)findViewById(R.id.pleaseEnterTextView);
		String text = (String)pleaseEnterTextView.getText();
		String appName = this.getResources().getString(R.string.app_name);
		// The label text holds a format placeholder that is filled with the app name.
		text = String.format(text, appName);
		pleaseEnterTextView.setText(text);
		EditText cardNumberField = (EditText)findViewById(R.id.cardNumberField);
		cardNumberField.setText(getSharedPreferences("MainActivity", MODE_PRIVATE).getString("card_number", null));
		CouponManager.getInstance().addOnCardNumberValidatedListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
		CouponManager.getInstance().removeOnCardNumberValidatedListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view)
	{
		EditText cardNumberField = (EditText)findViewById(R.id.cardNumberField);
		String cardNumber = cardNumberField.getText().toString();
		
		// An empty field removes the stored card number instead of validating anything.
		if ((cardNumber == null) || (cardNumber.length() == 0))
		{
			CouponManager.getInstance().clearCardNumber();
			finish();
		}
		
		else
		{
			try
			{
				if (cardNumber.length() < minimumLength)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setMessage("The card number is too short.");
		            builder.setCancelable(false);
		            builder.setPositiveButton("OK", null);		    
					AlertDialog dialog = builder.create();
					dialog.show();
					return;
				}
				
				else if (cardNumber.length() > maximumLength)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setMessage("The card number is too long.");
		            builder.setCancelable(false);
		            builder.setPositiveButton("OK", null);		    
					AlertDialog dialog = builder.create();
					dialog.show();
					return;
				}
	        }
			
	        catch (NumberFormatException e) {}
			
			try
			{
				// This only checks that the text parses as a long: "-12" passes, and more than 19
				// digits fail as not numeric even when the length is within bounds.
				new Long(cardNumber);
			}
			
        	catch (NumberFormatException e)
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage("The card number is not numeric.");
	            builder.setCancelable(false);
	            builder.setPositiveButton("OK", null);		    
				AlertDialog dialog = builder.create();
				dialog.show();
				return;
        	}
			
			// The answer comes back through onCardNumberValidated or onCardNumberNotValidated.
			CouponManager.getInstance().validateCardNumber(cardNumber);
		}
	}

	@Override
	public void onCardNumberValidated()
	{
		// Shows no dialog for an activity that is already closing.
		if (!isFinishing())
		{			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Account confirmed and stored. You may now begin selecting offers.");
            builder.setCancelable(false);
            // Passing this makes OK call onClick(DialogInterface, int), which finishes the
            // activity; the failure dialog's OK only closes the dialog.
            builder.setPositiveButton("OK", this);		    
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void onCardNumberNotValidated()
	{
		if (!isFinishing())
		{			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please check your number and try again.");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", null);		    
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		finish();
	}
}
