/*
 * Shows a fixed welcome letter as formatted text inside a fragment, and hides three action-bar
 * items while the fragment supplies its menu. onCreateView inflates the layout through a themed
 * inflater, turns on the fragment's options menu and fills the text through bindWelcomeText. The
 * framework then calls onCreateOptionsMenu, which keeps a reference to the menu and hides the
 * items. The letter is an HTML string literal parsed by Html.fromHtml, so its look comes only from
 * the tags that method understands.
 */
package com.rallelin.iirsi.loginandupdate;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallelin.asicon2016.R;

public class WelcomeFragment extends Fragment
{
	/**
	 * Set by bindWelcomeText and null before it runs.
	 */
	private TextView welcomeText;
	/**
	 * Holds the menu last passed to onCreateOptionsMenu; it stays null until the host builds the
	 * menu. It is package-private, so same-package code can reach it.
	 */
	Menu optionsMenu;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState )
	{
		// Wrapping the activity in a ContextThemeWrapper gives this layout the PollsTheme
		// attributes without changing the activity's own theme. cloneInContext yields an inflater
		// bound to that wrapper, so every inflated view resolves its style attributes against
		// PollsTheme.
		Context themedContext = new ContextThemeWrapper( getActivity(), R.style.PollsTheme );
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; passing container still lets the root's layout params be resolved.
		View welView = inflater.cloneInContext( themedContext ).inflate(
				R.layout.welcome_fragment, container, false );
		// Without this call the framework never invokes onCreateOptionsMenu for this fragment, and
		// the three items below would stay visible.
		setHasOptionsMenu( true );
		
		bindWelcomeText(welView);
		
		return welView;
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu( menu, inflater );
		optionsMenu = menu;
		
		// findItem returns null when an id is not in the menu, so the host's menu must contain all
		// three ids or these calls throw a NullPointerException. The items are only hidden, not
		// removed, and stay in the menu object.
		menu.findItem( R.id.itemNotification ).setVisible( false );
		menu.findItem( R.id.itemSearch ).setVisible( false );
		menu.findItem( R.id.itemFilter ).setVisible( false );
	}
	
	/**
	 * The view passed in must contain R.id.txtWelcome. Html.fromHtml ignores tags it does not
	 * support, and the class attribute has no effect because no stylesheet is applied. Entities
	 * such as &amp; are decoded to plain characters.
	 */
	public void bindWelcomeText(View v){
		// findViewById returns null when txtWelcome is absent, and the setText call below then
		// throws.
		welcomeText = (TextView) v.findViewById(R.id.txtWelcome);
		welcomeText.setText(
				Html.fromHtml(			     
						"<html><Body><div class=\"content\">\n" +
								"        <h1>Welcome message</h1>\n" +
								"        <p><strong>Dear Friends &amp; Colleagues,</strong></p>\n" +
								"        <p> It is our great pleasure to invite you on behalf of the organizing committee and outstanding faculty to attend the annual conference of Intraocular Implant &amp; Refractive Society, Chennai-india to be held in Hotel ITC GRAND CHOLA, Chennai, India on 2nd&amp; 3rd July 2016. </p>\n" +
								"        <p> IIRSI 2016 aims to bring together Ophthalmologists across India and abroad to discuss the advancement in technology and their experience in IOL implantation and Refractive Surgery, and contribute towards the treatment of preventive blindness. The meeting also provides a platform for the aspiring and upcoming surgeons to abreast themselves with different ways of tackling the difficult situations of cataract and its surgery and interacting with leaders. </p>\n" +
								"        <p> As usual, this conference will have academic feast with confluence of around 2500 delegates with top International and National Faculty who will share their expertise and contribute to the development in Ophthalmology.  Industry participants can connect with the region's experts and share their ideas and techniques. It also provides opportunities to seek expert opinions and inputs showcase advancements and new devices and participate in training and education. Optical, Bio Medical and Pharmacy Industry has always been a partner in growth and development of Intraocular Implant &amp; Refractive Surgery. </p>\n" +
								"        <p> <strong>IIRSI 2016 will have two components:</strong></p>\n" +
								"        <p> A two-day program that will include live demonstrations of basic and advanced techniques in Ophthalmology combined with state-of-the art lectures and a half day program specially designed for beginners that will include practical tutorials by experts. Live demonstrations will include Phaco with Premium IOLs, C3R, Canaloplasty, Phakic IOLs, Femto Cataract, GluedIOL and more. We believe that this step is very important to further improve our patient outcomes. </p>\n" +
								"        <br>\n" +
								"        <br>\n" +
								"        <p style=\"text-align:right\"> Yours Sincerely<br>\n" +
								"          Organizing Committee <br>\n" +
								"          IIRSI 2016 </p>\n" +
								"      </div></Body></html>"
						));
		
	}

}
