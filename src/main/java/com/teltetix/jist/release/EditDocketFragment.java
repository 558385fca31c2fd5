/*
 * Edits one docket: it keeps its own docket, shows the docket's nodes in a grid adapter, and lets
 * the user add text or image nodes, save, broadcast or delete. Save and broadcast rebuild the
 * docket from the adapter, turn it into JSON through DBconnector and send it with APIconnector,
 * whose reply reaches publishNewHandler; delete replies reach deleteHandler. On success a handler
 * updates the local database, shows the pending snackMessage, dismisses the shared progress
 * dialog, sends what 1 to the channel handler and pops the back stack. connectDocket must run
 * before onCreateView, which loads connectedDocket into the adapter, and connectHandler before any
 * success reply arrives.
 */
package com.teltetix.jist.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EditDocketFragment extends Fragment {
	/**
	 * The first three handlers take APIconnector replies, where what -1 means failure and any
	 * other value means success with a JSONObject in obj; editorGridAdapterHandler takes
	 * character-count updates from the grid adapter.
	 */
	Handler deleteHandler, publishNewHandler, personalChannelHandler, editorGridAdapterHandler;
	View mainView;
	/**
	 * Working docket; gridAdapterToDocket and updateDBwithPublishedDocket replace it with new
	 * objects rather than changing it in place.
	 */
	Docket connectedDocket;
	DBconnector myDB;
	EditDocketGridAdapter gridAdapter;
	GridView myGridView;
	String channelID;
	/**
	 * One dialog shared by saving, deleting, broadcasting and image upload, so each handler
	 * dismisses it only if it is showing.
	 */
	ProgressDialog saveSpinner;
	/**
	 * Set just before a request is sent, shown once by the success handler and then cleared, so a
	 * failed request never shows it.
	 */
	String snackMessage;
	int screenWidth;
	/**
	 * Request codes for the camera and gallery intents; onActivityResult treats both alike because
	 * it checks only the result code.
	 */
	public static final int REQUEST_IMAGE_CAPTURE = 1, RESULT_GALLERY = 0;
	ViewGroup mainContainer;

	public static EditDocketFragment newInstance() {
		EditDocketFragment returnThis = new EditDocketFragment();
		return returnThis;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myDB = new DBconnector(getContext());
		saveSpinner = new ProgressDialog(getContext());

		deleteHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:
					// something went wrong!
					Toast.makeText(getActivity(), "Login failed. Try again, please.", Toast.LENGTH_LONG).show();
					if (saveSpinner.isShowing()) {
						saveSpinner.dismiss();
					}
					break;
				default:
					// Success path: the reply is only logged, and the local row is removed by the
					// docket's own ID rather than anything read from the reply.
					Log.d("editDocketFrag", "deleted JSON: " + ((JSONObject) msg.obj).toString());

					// remove the deleted docket from the local DB
					List<String> temp = new ArrayList<String>();
					temp.add(connectedDocket.getID());
					myDB.deleteDocketList(getActivity(), temp);

					if (snackMessage != null) {
						Snackbar.make(mainView, snackMessage, Snackbar.LENGTH_SHORT).show();
						snackMessage = null;
					}
					if (saveSpinner.isShowing()) {
						saveSpinner.dismiss();
					}
					// what 1 asks the channel handler to reload before this editor leaves the back
					// stack.
					Message q = Message.obtain();
					q.what = 1;
					personalChannelHandler.sendMessage(q);
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}
			}
		};

		editorGridAdapterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// arg1 carries the remaining character count and arg2 selects the action: 0 shows
				// the count, 1 clears it, and any other flag is ignored.
				int value = msg.arg1;
				int flag = msg.arg2;
				if (flag == 0) {
					((TextView) mainView.findViewById(R.id.remainingChars)).setText(Integer.toString(value));
					// Zero or below turns the count red, so a value of -3 shows as red "-3" while
					// 12 shows in black.
					if (value <= 0) {
						((TextView) mainView.findViewById(R.id.remainingChars)).setTextColor(Color.RED);
					} else {
						((TextView) mainView.findViewById(R.id.remainingChars)).setTextColor(Color.BLACK);
					}
				} else if (flag == 1) {
					((TextView) mainView.findViewById(R.id.remainingChars)).setText("");
				}
			}
		};

		publishNewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case -1:
					// something went wrong!
					Toast.makeText(getActivity(), "Login failed. Try again, please.", Toast.LENGTH_LONG).show();
					if (saveSpinner.isShowing()) {
						saveSpinner.dismiss();
					}
					break;
				default:
					Log.d("editDocketFrag", "newly published JSON: " + ((JSONObject) msg.obj).toString());
					// Stores the server's reply locally and swaps connectedDocket for the stored
					// version before the editor closes.
					updateDBwithPublishedDocket((JSONObject) msg.obj);
					if (snackMessage != null) {
						Snackbar.make(mainView, snackMessage, Snackbar.LENGTH_SHORT).show();
						snackMessage = null;
					}
					if (saveSpinner.isShowing()) {
						saveSpinner.dismiss();
					}
					// save success! hide any keyboards
					View currentFocus = getActivity().getCurrentFocus();
					if (currentFocus != null) {
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
						currentFocus.clearFocus();
					}

					// and reload the channel and close fragment
					Message q = Message.obtain();
					q.what = 1;
					personalChannelHandler.sendMessage(q);
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}
			}
		};

		// get screen width
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
	}

	public void connectDocket(Docket docket) {
		// Keeps what docket.copy() returns rather than the caller's object.
		this.connectedDocket = docket.copy();
	}

	public void connectHandler(Handler personalChannelHandler) {
		this.personalChannelHandler = personalChannelHandler;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("editDocketFrag", "onCreateView()");
		mainView = inflater.inflate(R.layout.edit_docket_fragment, container, false);
		// Kept in mainContainer; nothing else in the shown methods reads it.
		mainContainer = container;

		// cancel/delete, save, broadcast, and add node buttons
		ImageButton cancel = (ImageButton) mainView.findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDocketCheck();
			}
		});
		ImageButton save = (ImageButton) mainView.findViewById(R.id.saveButton);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveChanges();
			}
		});
		ImageButton broadcast = (ImageButton) mainView.findViewById(R.id.broadcastButton);
		broadcast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				broadcastDocket();
			}
		});
		ImageButton saveToChannel = (ImageButton) mainView.findViewById(R.id.saveToChannelButton);
		saveToChannel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getContext(), "This feature (Save To Other Channel) coming soon!", Toast.LENGTH_SHORT)
						.show();
			}
		});

		Button addTextNode = (Button) mainView.findViewById(R.id.addTextNodeButton);
		addTextNode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newTextNode();
			}
		});
		Button addImgNode = (Button) mainView.findViewById(R.id.addImgNodeButton);
		addImgNode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newImgNode();
			}
		});

		myGridView = (GridView) mainView.findViewById(R.id.gView);
		// The adapter starts empty and loadDocket fills it from connectedDocket.
		gridAdapter = new EditDocketGridAdapter(getContext(), R.layout.personal_channel_fragment,
				new ArrayList<>());
		gridAdapter.setActivity(getActivity());
		gridAdapter.setScreenWidth(screenWidth);
		gridAdapter.loadDocket(connectedDocket);
		// Lets the adapter report remaining characters to editorGridAdapterHandler.
		gridAdapter.setHandler(editorGridAdapterHandler);
		myGridView.setAdapter(gridAdapter);

		return mainView;
	}

	public void newTextNode() {
		// gridAdapter exists only after onCreateView, so calls made earlier do nothing.
		if (gridAdapter != null) {
			gridAdapter.addItem("text", "", null);
			// Scrolls to the new last item: with 5 items after adding, position 4 is selected.
			myGridView.setSelection(gridAdapter.getCount() - 1);
		}
	}

	public void deleteNode(int position) {
		if (gridAdapter != null) {
			gridAdapter.deleteTextNode(position);
		}
	}

	public void addFinishedNewImgNode(DocketImgNode newNode) {
		if (gridAdapter != null) {
			gridAdapter.addItem("img", "", newNode);
			myGridView.setSelection(gridAdapter.getCount() - 1);
		}
	}

	public void newImgNode() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Add an Image");
		final CharSequence[] options = { "Take Photo", "Choose from Library", "Cancel" };
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is matched by its label text, so renaming an entry in options must be
				// matched here.
				if (options[which].equals("Take Photo")) {
					// request image capture
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
					}
				} else if (options[which].equals("Choose from Library")) {
					// request image from filesystem
					Intent galleryIntent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(galleryIntent, RESULT_GALLERY);
				} else if (options[which].equals("Cancel")) {
					// cancel: do nothing
					dialog.dismiss();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and results without a Uri add no node.
		if (resultCode == Activity.RESULT_OK) {
			// a camera given no output location may return no Intent at all
			Uri fileLocation = data == null ? null : data.getData();
			if (fileLocation != null) {
				Log.d("editDocketFrag", "new image's Uri: " + fileLocation.toString());
				DocketImgNode newImgNode = new DocketImgNode();
				newImgNode.setType("img");
				newImgNode.setLocalFileLocation(fileLocation, getContext());
				saveSpinner.setMessage("Uploading your image node...");
				saveSpinner.show();
				// The spinner is handed to uploadImage, and the node is added to the grid as soon
				// as that call returns.
				newImgNode.uploadImage(getActivity(), saveSpinner);
				addFinishedNewImgNode(newImgNode);
			}
		}
	}

	public void saveChanges() {
		// open spinner
		saveSpinner.setMessage("Saving your Dokkit...");
		saveSpinner.show();

		// create a final, updated docket
		String testTitle = gridAdapter.getStringContent(0);
		Log.d("editDocketFrag", "docket info: " + "title: " + connectedDocket.title);
		Log.d("editDocketFrag", "docket info: " + "testT: " + testTitle);
		Log.d("editDocketFrag", "node count: " + Integer.toString(connectedDocket.nodeCount));
		// These logs describe the docket as it was before gridAdapterToDocket replaces it.
		for (int i = 0; i < connectedDocket.nodeCount; i++) {
			Log.d("editDocketFrag", "node type: " + connectedDocket.getNode(i).type);
		}
		gridAdapterToDocket();

		// create the objects
		if (myDB == null) {
			myDB = new DBconnector(getContext());
		}
		JSONObject toPublish;
		// A null or empty ID marks a docket never saved, so it is published as new into channelID;
		// otherwise it is sent as a modification.
		if (connectedDocket.getID() == null || connectedDocket.getID().length() <= 0) {
			toPublish = myDB.docketToJSONpublishNew(connectedDocket, channelID);
		} else {
			Log.d("editDocketFrag", "saveChanges(): converting to JSON object for modification: ("
					+ Integer.toString(connectedDocket.getID().length()) + ")");
			toPublish = myDB.docketToJSONmodify(connectedDocket, channelID);
		}
		// A null JSON object means the converter rejected the docket; the title message appears
		// only when its length is outside 1 to 250, e.g. 0 or 251 characters.
		if (toPublish != null) {
			Log.d("editDocketFrag", "JSON to be published: " + toPublish.toString());
		} else {
			Log.d("editDocketFrag", "JSON to be published is NULL! error!");
			if (saveSpinner.isShowing()) {
				saveSpinner.dismiss();
			}
			if (connectedDocket.title == null || connectedDocket.title.length() <= 0
					|| connectedDocket.title.length() > 250) {
				Snackbar.make(mainView,
						"Unable to save dokkit: It must have a title between 1 and 250 characters long",
						Snackbar.LENGTH_LONG).show();
			}
			return;
		}

		// publish the docket
		snackMessage = "Dokkit successfully saved!";
		APIconnector api = new APIconnector(getActivity());
		// Both endpoints report to publishNewHandler, so saving and modifying finish the same way.
		if (connectedDocket.getID() == null || connectedDocket.getID().length() <= 0) {
			api.setAPIendpoint("publish");
			api.setHandler(publishNewHandler);
			api.connectPayload(toPublish);
		} else {
			api.setAPIendpoint("modify");
			api.setHandler(publishNewHandler);
			api.connectPayload(toPublish);
		}
		api.execute();
	}

	public void deleteDocket() {
		// open spinner
		saveSpinner.setMessage("Deleting your Dokkit...");
		saveSpinner.show();

		Log.d("editDocketFrag", "deleteDocket()");

		// send the delete request
		snackMessage = "Dokkit successfully deleted!";
		APIconnector api = new APIconnector(getActivity());
		api.setAPIendpoint("delete");
		api.setHandler(deleteHandler);
		// The docket ID is sent as the item list string for the delete endpoint.
		api.connectItemListString(connectedDocket.getID());
		api.execute();
	}

	public void broadcastDocket() {
		// open spinner
		saveSpinner.setMessage("Broadcasting your Dokkit...");
		saveSpinner.show();

		Log.d("editDocketFrag", "broadcastDocket(): about to broadcast new docket");

		// create a final, updated docket
		gridAdapterToDocket();

		reuploadImages();

		// create the objects
		if (myDB == null) {
			myDB = new DBconnector(getContext());
		}
		// Broadcast always goes to the publish endpoint with a null channel, whatever ID the
		// docket has.
		JSONObject toPublish = myDB.docketToJSONpublishNew(connectedDocket, null);
		if (toPublish == null) {
			if (saveSpinner.isShowing()) {
				saveSpinner.dismiss();
			}
			if (connectedDocket.title == null || connectedDocket.title.length() <= 0
					|| connectedDocket.title.length() > 250) {
				Snackbar.make(mainView,
						"Unable to broadcast dokkit: It must have a title between 1 and 250 characters long",
						Snackbar.LENGTH_LONG).show();
			}
			Log.d("editDocketFrag", "broadcastDocket(): error converting docket to JSON. is it properly formatted?");
		} else {
			// broadcast the docket as new
			snackMessage = "Dokkit successfully broadcasted!";
			APIconnector api = new APIconnector(getActivity());
			api.setAPIendpoint("publish");
			api.setHandler(publishNewHandler);
			api.connectPayload(toPublish);
			api.execute();
		}
	}

	/**
	 * Takes the edited content from the adapter and carries over ID, owner, timestamp and type
	 * from the current docket; these are read before connectedDocket is replaced, so the order of
	 * steps matters.
	 */
	public void gridAdapterToDocket() {
		Docket updatedDocket = gridAdapter.getDocket();
		updatedDocket.setID(this.connectedDocket.getID());
		updatedDocket.setOwnerID(this.connectedDocket.getOwnerID());
		updatedDocket.setTimeStamp(this.connectedDocket.getTimeStamp());
		updatedDocket.setType(this.connectedDocket.getType());

		this.connectedDocket = updatedDocket;
		// The channel comes from the field set by setChannelID, not from the old docket.
		this.connectedDocket.setChannelID(channelID);
	}

	/**
	 * The whole reply goes to the database first, then the docket is reloaded by the "ID" key.
	 */
	public void updateDBwithPublishedDocket(JSONObject serverObject) {
		// update database
		myDB.saveUpdatedDockets(serverObject);

		// update connectedDocket with the new update-ed docket, from the
		// database
		String docketID = null;
		try {
			// getString throws when "ID" is missing, leaving docketID null and connectedDocket
			// unchanged.
			docketID = serverObject.getString("ID");
		} catch (Exception e) {
			Log.d("editDocketFragment",
					"updatedDBwithPublishedDocket(): " + "problems loading the JSON object's properties.");
		}
		if (docketID != null) {
			List<String> temp = new ArrayList<String>();
			temp.add(docketID);
			Map<String, Docket> temp2 = myDB.getDocketByID(temp);
			// If the database map has no entry for this ID, get returns null and connectedDocket
			// becomes null.
			connectedDocket = temp2.get(docketID);
			Log.d("editDocketFragment",
					"successfully switched the connected odcket to the saved" + " version, maybe?");
		}
	}

	public void deleteDocketCheck() {
		// do not prompt if docket has never been saved
		if (connectedDocket == null || connectedDocket.getID() == null || connectedDocket.getID().length() <= 0) {
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Are you sure you want to permanently delete this Dokkit?");
			builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Only a confirmed "yes" sends the delete request.
					deleteDocket();
				}
			});
			builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// do nothing.
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	public void reuploadImages() {
		Log.d("reuploadImages()", "docketID: " + connectedDocket.getID());
		// Looks only at image nodes that already have both an ID and a docketID.
		for (int i = 0; i < connectedDocket.nodeCount; i++) {
			if (connectedDocket.getNode(i).type.equals("img") && connectedDocket.getNode(i).ID != null
					&& connectedDocket.getNode(i).docketID != null) {
				// currently only logs
				Log.d("reuploadImages()", "HERE IS WHERE WE WOULD TELL THE SERVER WE WANT TO"
						+ " REUSE THIS IMAGE NODE AND GET A NEW ID");
			}
		}
	}

	public void testButton() {
		// Builds an AtHandleSelectorFragment with two message texts and pushes it over
		// mainFrameLayout, so the back button returns here.
		AtHandleSelectorFragment thisFragment = new AtHandleSelectorFragment();
		thisFragment.setRetainInstance(true);
		thisFragment.setMessageText(1, "First Message");
		thisFragment.setMessageText(2, "Second Message");

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(R.id.mainFrameLayout, thisFragment);
		ft.addToBackStack(null);
		ft.commit();
	}
}
