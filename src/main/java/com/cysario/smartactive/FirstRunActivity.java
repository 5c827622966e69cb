/*
 * Runs the first-launch introduction inside a ViewFlipper. It starts on slides from the layout
 * that ask whether the user has a chair, and the yes or no answer swaps them for tracking slides
 * (sample charts and the type choice) or info slides (website, tips, videos, call, tutorial).
 * Swipes handled in onTouchEvent move between slides and then refresh the indicator image and the
 * deck of cards. chosenWizard (0 none, 1 tracking, 2 info) drives the indicator images and is
 * saved so the wizard can be rebuilt after recreation. The skip, type-selection and tutorial
 * buttons each mark the first run done in AppSettings before starting the next activity.
 */
package com.cysario.smartactive;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.ViewRunnable;
import com.cysario.smartactive.ui.chair.ble.BLEScanActivity;
import com.cysario.smartactive.ui.controls.DayChart;
import com.cysario.smartactive.ui.controls.DeckOfCards;
import com.cysario.smartactive.ui.controls.PieChart;
import com.cysario.smartactive.ui.controls.Stars;
import com.cysario.smartactive.ui.popup.CallPopup;
import com.cysario.smartactive.ui.popup.TextPopup;
import com.cysario.smartactive.ui.push.AlarmScheduler;

import java.util.Date;

public class FirstRunActivity extends android.support.v7.app.ActionBarActivity {

	/**
	 * Static, so the swipe hint plays at most once per process across every instance of this
	 * activity; it is set only when the fade-out animation ends.
	 */
	public static boolean slideAnimationShown = false;

	protected ViewFlipper slideFlipper;
	protected int slideCount;
	/**
	 * X position recorded on ACTION_DOWN and compared with the ACTION_UP position to tell a
	 * forward swipe from a backward one.
	 */
	protected float touchDownX;
	protected ImageView slideIndicator;
	protected ImageView swipeHintImage;
	protected Button skipButton;

	protected DeckOfCards deckOfCards;

	/**
	 * 0 while the intro slides are shown, 1 after choosing the tracking wizard, 2 after choosing
	 * the info wizard.
	 */
	protected int chosenWizard = 0;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The wizard slides are added in code, so only this number is kept; onRestoreInstanceState
		// uses it to rebuild them.
		outState.putInt("chosenWizard", chosenWizard);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so slideFlipper already exists; restarting the wizard also writes
		// the hasChair setting again.
		chosenWizard = savedInstanceState.getInt("chosenWizard", 0);
		if (chosenWizard == 2) {
			startInfoWizard();
		} else if (chosenWizard == 1) {
			startTrackingWizard();
		}
	}

	/**
	 * Saves hasChair=true before the slides are replaced, then refreshes the indicator because the
	 * displayed index now refers to the new tracking slides.
	 */
	protected void startTrackingWizard() {
		this.chosenWizard = 1;
		AppSettings appSettings = AppSettings
				.getInstance(getApplicationContext());
		appSettings.setHasChair(true);
		appSettings.save();

		addTrackingSlides();
		updateSlideIndicator();
	}

	/**
	 * Same sequence as startTrackingWizard but with hasChair=false and the info slides, which
	 * produces chosenWizard 2 and the slide7_* indicator images.
	 */
	protected void startInfoWizard() {
		this.chosenWizard = 2;
		AppSettings appSettings = AppSettings
				.getInstance(getApplicationContext());
		appSettings.setHasChair(false);
		appSettings.save();

		addInfoSlides();
		updateSlideIndicator();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_first_run);

		deckOfCards = (DeckOfCards) findViewById(R.id.imgDeck);
		slideFlipper = (ViewFlipper) findViewById(R.id.vfFirstRun);
		slideIndicator = (ImageView) findViewById(R.id.imgSlideIndicator);
		skipButton = (Button) findViewById(R.id.btnSkipTutorial);
		swipeHintImage = (ImageView) findViewById(R.id.imgIntroSwipe);
		// Kept hidden until playSwipeHint shows it from onResume.
		swipeHintImage.setVisibility(View.INVISIBLE);

		skipButton.setTypeface(FontManager.getInstance().getRegularFont(
				getApplicationContext()));
		// Skipping leaves chosenWizard and the chair setting untouched; it only marks the intro
		// seen and opens the main screen.
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markFirstRunDone();
				openMainActivity();
			}
		});

		Button btnYes = (Button) findViewById(R.id.btnSwipeChairYes);
		Button btnNo = (Button) findViewById(R.id.btnSwipeChairNo);
		btnYes.setTypeface(FontManager.getInstance().getRegularFont(
				getApplicationContext()));
		btnNo.setTypeface(FontManager.getInstance().getRegularFont(
				getApplicationContext()));

		TextView txtDoYouHaveChair = (TextView) findViewById(R.id.txtChairIntroSwipe);

		txtDoYouHaveChair.setTypeface(FontManager.getInstance().getRegularFont(
				getApplicationContext()));

		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTrackingWizard();
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startInfoWizard();
			}
		});

		LinearLayout llPromoContent = (LinearLayout) findViewById(R.id.llPromoContent);
		// findViewById returns null when the layout has no such view, so the promo block and its
		// two buttons are all treated as optional.
		if (llPromoContent != null) {
			FontManager.getInstance().applyFonts(getApplicationContext(),
					llPromoContent);
		}

		Button btnHowItWorks = (Button) findViewById(R.id.btnPromoHowItWorks);
		if (btnHowItWorks != null) {
			btnHowItWorks.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMoreInfo();
				}
			});
		}

		ImageView imgPlayPromo = (ImageView) findViewById(R.id.imgPlayPromo);
		if (imgPlayPromo != null) {
			imgPlayPromo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playPromoVideo();
				}
			});
		}

		// Sets the first intro image (slide6_1), because displayed child 0 is shown at start.
		updateSlideIndicator();
	}

	protected void playSwipeHint() {
		// A hint cut short by leaving the activity never reaches the fade-out end, so the flag
		// stays false and the hint plays again on the next resume.
		if (!slideAnimationShown) {
			swipeHintImage.setVisibility(View.VISIBLE);

			final Animation introswipe_anim = AnimationUtils.loadAnimation(this,
					R.anim.introswipe);
			// Held so the nested listener can load the second animation; inside the anonymous
			// class, this refers to the listener.
			final FirstRunActivity thisContext = this;
			introswipe_anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The two animations are chained: the fade-out is loaded and started
							// only when the first animation ends, and its own end removes the
							// image from layout.
							final Animation introswipeFadeout = AnimationUtils
									.loadAnimation(thisContext, R.anim.introswipe_fadeout);
							introswipeFadeout.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											swipeHintImage.setVisibility(View.GONE);
											slideAnimationShown = true;
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

									});
							swipeHintImage.startAnimation(introswipeFadeout);

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});


			swipeHintImage.startAnimation(introswipe_anim);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		playSwipeHint();
	}

	protected void openMoreInfo() {
		Intent openMoreInfo = new Intent(this, FirstRunMoreInfoActivity.class);
		this.startActivity(openMoreInfo);
	}

	@Override
	public void onBackPressed() {
		// Don't do anything to prevent users exiting the intro.
	}

	protected void playPromoVideo() {
		// An unset or empty language falls back to "nl", so the extra becomes "promo_nl"; a
		// setting of "en" gives "promo_en".
		String language = AppSettings.getInstance(getApplicationContext())
				.getLanguage();
		if (language == null || language.isEmpty()) {
			language = "nl";
		}

		Intent i = new Intent(this, VideoPlayerActivity.class);
		String videoName = "promo_" + language;
		i.putExtra("url", videoName);
		i.putExtra("local", 1);
		this.startActivity(i);
	}

	/**
	 * Removes all slides from slideFlipper.
	 */
	protected void clearSlides() {
		// This also removes the intro slides declared in the layout, so after a wizard starts,
		// displayed index 0 is the first wizard slide.
		this.slideFlipper.removeAllViews();
	}

	/**
	 * Update the slide indicator image displayed at the top right of the
	 * screen.
	 */
	protected void updateSlideIndicator() {
		slideIndicator.setVisibility(View.VISIBLE);
		// Before a choice, only indexes 0 and 1 change the image; any other index keeps the
		// previous one.
		if (chosenWizard == 0) {
			switch (slideFlipper.getDisplayedChild()) {
				case 0:
					slideIndicator.setImageResource(R.drawable.slide6_1);
					break;
				case 1:
					slideIndicator.setImageResource(R.drawable.slide6_2);
					break;
			}
		} else {
			// The skip button disappears once either wizard is chosen and returns only on the info
			// wizard's last slide.
			skipButton.setVisibility(View.GONE);
			switch (slideFlipper.getDisplayedChild()) {
				case 0:
					// Indexes 0–3 map to images ending _3 to _6, continuing after the two intro
					// images; the info wizard uses the slide7 set and tracking uses the slide6
					// set.
					slideIndicator.setImageResource(chosenWizard == 2 ? R.drawable.slide7_3
							: R.drawable.slide6_3);
					break;
				case 1:
					slideIndicator.setImageResource(chosenWizard == 2 ? R.drawable.slide7_4
							: R.drawable.slide6_4);
					break;
				case 2:
					slideIndicator.setImageResource(chosenWizard == 2 ? R.drawable.slide7_5
							: R.drawable.slide6_5);
					break;
				case 3:
					slideIndicator.setImageResource(chosenWizard == 2 ? R.drawable.slide7_6
							: R.drawable.slide6_6);
					break;
				// Index 4 or higher: for the info wizard (five slides) this is the tutorial slide,
				// so the indicator is hidden and skip is shown again; otherwise the image is set
				// transparent.
				default:
					if (chosenWizard == 2) {
						slideIndicator.setVisibility(View.GONE);
						skipButton.setVisibility(View.VISIBLE);
					} else {
						slideIndicator
								.setImageResource(android.R.color.transparent);
					}
			}
		}
	}

	/**
	 * Add slides shown when tracking the chair.
	 */
	protected void addTrackingSlides() {
		// Clearing first stops a second choice from stacking two wizards' slides in the flipper.
		this.clearSlides();

		/*
		 * Live stats
		 */
		this.slideFlipper.addView(this.addSlide(R.layout.fragment_firstrun_card21_analyize,
						new ViewRunnable() {
							@Override
							public void run() {

								// The chart is filled with made-up sessions for today, so the
								// slide shows a sample day.
								DayChart dayChart = (DayChart) this.view.findViewById(R.id.slideDayChart);

								ChairSitSessions chairSitSessions = new ChairSitSessions();

								ChairSitSessions.SitSessionList sitSessions = chairSitSessions.newSessionList();

								// Times are in seconds: start of today plus 10 h. The sessions run
								// 10:00–11:00, 11:30–12:00, 12:30–14:00 and 14:15–15:15, because
								// each step adds the last session's length plus the gap.
								int dayStart = DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, new Date()) + 3600 * 10;
								sitSessions.add(chairSitSessions.newSession(dayStart,
												((dayStart + 3600)), 60));
								dayStart += (3600 + 30 * 60);
								sitSessions.add(chairSitSessions.newSession(dayStart,
												((dayStart + 30 * 60)), 60));
								dayStart += (30 * 60 + 30 * 60);
								sitSessions.add(chairSitSessions.newSession(dayStart,
												((dayStart + 60 * 60 + 30 * 60)), 60));
								dayStart += (60 * 60 + 30 * 60 + 15 * 60);
								sitSessions.add(chairSitSessions.newSession(dayStart,
												((dayStart + 60 * 60)), 60));

								dayChart.setData(sitSessions);

								// Opens the slide_21_url string in whatever app handles
								// ACTION_VIEW for that URI.
								this.view.findViewById(R.id.btnLiveStatsWebsite).setOnClickListener(
												new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														Intent openWebLiveStats = new Intent(
																Intent.ACTION_VIEW,
																Uri.parse(getString(R.string.slide_21_url)));
														startActivity(openWebLiveStats);
													}
												});
							}
						}));

		/*
		 * Improve activity
		 */
		this.slideFlipper.addView(this.addSlide(R.layout.fragment_firstrun_card22_improve,
				new ViewRunnable() {
					@Override
					public void run() {
						PieChart chart = (PieChart) this.view.findViewById(R.id.slidePieChart);
						// Fixed demo value; only the slide's picture depends on it.
						chart.setProgress(70);
					}
				}));

		/*
		 * Earn activity
		 */
		this.slideFlipper.addView(this.addSlide(R.layout.fragment_firstrun_card23_earn,
				new ViewRunnable() {
					@Override
					public void run() {
						PieChart chart = (PieChart) this.view
								.findViewById(R.id.slidePieChart);
						chart.setProgress(82);
						Stars oneStars = (Stars) this.view
								.findViewById(R.id.slideStars);
						oneStars.setZoomSelected(true);
						// Demo state: the stars control is zoomed with index 2 selected, next to a
						// pie chart at 82.
						oneStars.setSelected(2);
					}
				}));

		/*
		 * Choose type
		 */
		this.slideFlipper.addView(this.addSlide(R.layout.fragment_firstrun_card24_typeselection,
				new ViewRunnable() {
					@Override
					public void run() {
						// Flex saves type 0 and regular saves type 1. Both then mark the first run
						// done and open the BLE scan, so the mode is stored before the chair
						// search starts.
						this.view.findViewById(R.id.btnSlideFlex)
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												saveSelectedType(0);
												markFirstRunDone();
												openBleScan();
											}
										});
						this.view.findViewById(R.id.btnSlideRegular)
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												saveSelectedType(1);
												markFirstRunDone();
												openBleScan();
											}
										});
						// The help buttons only show a text popup and leave the wizard where it
						// is.
						this.view.findViewById(R.id.btnHelpFlex)
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												showInfoDialog(R.string.slide_24_btn_flex_info);
											}
										});
						this.view.findViewById(R.id.btnHelpRegular)
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												showInfoDialog(R.string.slide_24_btn_regular_info);
											}
										});
					}
				}));
	}

	/**
	 * message is a string resource ID, resolved here before it goes to the popup.
	 */
	protected void showInfoDialog(int message) {
		TextPopup.showTextPopup(this, getString(message));
	}

	/**
	 * Add slides shown when not tracking the chair.
	 */
	protected void addInfoSlides() {
		// Clears the current slides for the same reason as addTrackingSlides; the info wizard adds
		// five slides, which updateSlideIndicator relies on for its index-4 case.
		this.clearSlides();

		/*
		 * Visit the chair website
		 */
		this.slideFlipper.addView(this.addSlide(R.layout.fragment_firstrun_card30_info,
				new ViewRunnable() {
					@Override
					public void run() {
						this.view
								.findViewById(R.id.btnChairWebsite)
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent openWebLiveStats = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(getString(R.string.slide_21_url)));
												startActivity(openWebLiveStats);
											}
										});
					}
				}));

		/*
		 * Tips
		 */
		this.slideFlipper.addView(this.addSlide(R.layout.fragment_firstrun_card31_tips, null));

		/*
		 * Videos
		 */
		this.slideFlipper.addView(this.addSlide(R.layout.fragment_firstrun_card32_videos, null));

		/*
		 * Call for contact
		 */
		final FirstRunActivity activity = this;
		// CallPopup gets the activity captured in the final local, since this inside the nested
		// listener is not the activity.
		this.slideFlipper.addView(this.addSlide(R.layout.fragment_firstrun_card33_call,
								new ViewRunnable() {
									@Override
									public void run() {
										this.view.findViewById(R.id.btnSlideCallBMA)
												.setOnClickListener(
														new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																CallPopup.showCallPopup(activity);
															}
														});
									}
								}));

		/*
		 * Start tutorial
		 */
		this.slideFlipper
				.addView(this.addSlide(
								R.layout.fragment_firstrun_card34_tutorial,
								new ViewRunnable() {
									@Override
									public void run() {
										// Marks the intro done, then opens the main screen with
										// the TUT flag so it begins the tutorial.
										this.view
												.findViewById(R.id.btnSlideStartTutorial)
												.setOnClickListener(
														new View.OnClickListener() {
															@Override
															public void onClick(
																	View v) {
																markFirstRunDone();
																openTutorial();
															}
														});
									}
								}));
	}

	/**
	 * Updates the cards displayed on the DeckOfCards based on the currently
	 * visible slide.
	 */
	protected void updateDeckOfCards() {

		// Counts from the end of slideCount. With five slides, index 4 shows 0 cards, index 3
		// shows 1, index 2 shows 2, and indexes 0–1 show 3.
		int currentSlideId = slideFlipper.getDisplayedChild();

		if (currentSlideId == slideCount - 1) {
			deckOfCards.setVisibleCards(0); // Last slide
		} else if (currentSlideId == slideCount - 2) {
			deckOfCards.setVisibleCards(1); // Second to last slide
		} else if (currentSlideId == slideCount - 3) {
			deckOfCards.setVisibleCards(2); // Third to last slide
		} else {
			deckOfCards.setVisibleCards(3); // Any earlier slide
		}
	}

	/**
	 * 
	 * @param layout
	 *            The resource ID of the layout of this slide.
	 * @param onInitialize
	 *            {@link ViewRunnable} with code that will be run after this
	 *            slide is inflated.
	 * @return The inflated slide added to the slideFlipper.
	 */
	protected View addSlide(int layout, ViewRunnable onInitialize) {
		// Only slides added here are counted, not the layout's intro slides, and clearSlides does
		// not reset the count; onTouchEvent and updateDeckOfCards compare indexes against it.
		this.slideCount++;

		// Inflated with no parent; the caller adds the returned view to slideFlipper.
		View theView = getLayoutInflater().inflate(layout, null);
		// Each slide layout needs a LinearLayout with id slideBase, because fonts are applied to
		// that subtree.
		LinearLayout content = (LinearLayout) theView.findViewById(R.id.slideBase);

		Context appContext = this.getApplicationContext();
		FontManager.getInstance().applyFonts(appContext, content);

		// setView must come before run, because the initializer finds its controls through
		// this.view; tips and videos pass null and get no setup.
		if (onInitialize != null) {
			// Make the onInitialize target the added view.
			onInitialize.setView(theView);

			// Run the onInitialize code.
			onInitialize.run();
		}

		return theView;
	}

	protected void openBleScan() {
		Intent myIntent = new Intent(this, BLEScanActivity.class);
		this.startActivity(myIntent);
	}

	protected void openMainActivity() {
		Intent myIntent = new Intent(this, MainActivity.class);
		// Same extras as openTutorial except for the TUT flag.
		myIntent.putExtra("leveling", 0);
		myIntent.putExtra("INTENT_START_FRAGMENT", -1);
		this.startActivity(myIntent);
	}

	protected void openTutorial() {
		Intent myIntent = new Intent(this, MainActivity.class);
		myIntent.putExtra("leveling", 0);
		myIntent.putExtra("INTENT_START_FRAGMENT", -1);

		// tell the main activity to start the tutorial
		myIntent.putExtra("TUT", true);

		this.startActivity(myIntent);
	}

	/**
	 * Sets the feature-seen flag and persists it with saveSettings(false), unlike the other
	 * setting writes in this class, which use save().
	 */
	protected void markFirstRunDone() {
		AppSettings appSettings = AppSettings
				.getInstance(getApplicationContext());
		appSettings.setFeatureSeen(true);
		appSettings.saveSettings(false);
	}

	/**
	 * The type is stored as both the current mode and the first-run mode; type 0 (flex) also
	 * schedules the flex alarm.
	 */
	protected void saveSelectedType(int type) {
		AppSettings appSettings = AppSettings
				.getInstance(getApplicationContext());
		appSettings.setUserMode(type);
		appSettings.setUserModeFirstRun(type);
		appSettings.save();

		if (type == 0) {
			AlarmScheduler.scheduleFlexAlarm(getApplicationContext());
		}
	}

	/*
	 * Handles next/previous slide transition when a swipe is detected.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// Handle touch events:
		switch (touchevent.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				touchDownX = touchevent.getX();
			}
			break;
			case MotionEvent.ACTION_UP: {
				// Swipe from right to left:
				float currentX = touchevent.getX();
				// Any leftward movement, however small, counts as a forward swipe; a tap with no
				// horizontal movement takes the backward branch.
				if (touchDownX > currentX) {
					slideFlipper.clearAnimation();
					// Break leaves the switch, so no flip happens and neither the indicator nor
					// the deck is refreshed.
					if (slideFlipper.getDisplayedChild() == slideCount - 1) {
						// Slide shown is last: do nothing:
						break;
					} else {
						// Flip to next card
						slideFlipper.setInAnimation(this,
								R.animator.swipe_fade_in);
						slideFlipper.setOutAnimation(this, R.animator.out_left);
						slideFlipper.showNext();
					}
				} else {
					// Swipe from left to right:
					// Flip to previous card
					if (slideFlipper.getDisplayedChild() == 0) {
						// Slide shown is first: do nothing:
						break;
					} else {
						// Only the out-animation is set here, so the incoming slide keeps whatever
						// in-animation a forward swipe last set.
						slideFlipper.setOutAnimation(this, R.animator.out_right);
						slideFlipper.showPrevious();
					}
				}
				// Both refreshes run after the flip so they read the new displayed index.
				updateSlideIndicator();
				updateDeckOfCards();
			}
			break;
		}
		// The event is always reported as not consumed, for down and up alike.
		return false;
	}
}
