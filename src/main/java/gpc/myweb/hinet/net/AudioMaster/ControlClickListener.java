/*
 * Dispatches every click on the service's floating control panel by comparing the clicked view
 * with the buttons and text views held on MainService, then changes that shared service state and
 * calls back into it to redraw. Most branches flip a mode flag or step a setting through a fixed
 * cycle and finish with updateControls. Others post messages to the service handler, start or
 * toggle recording and playback, or open system-alert dialogs whose buttons are handled by
 * DeleteConfirmListener, SearchConfirmListener and EnterKeyHideListener. Those listeners reach the
 * service through this listener's service field.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import gpc.myweb.hinet.net.TaskManager.API_LV_11;
import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.util.ArrayList;
import java.util.List;

final class ControlClickListener implements View.OnClickListener
{
	 final MainService service;

	ControlClickListener(MainService service)
    {
        super();
        this.service = service;
    }

    @Override
    public final void onClick(View view)
    {
            // Every click is swallowed during a conversion, including Home and Back, so the panel
            // cannot change lists or settings until the converting flag is cleared.
            if(service.converting)
                    return;
            // Convert is a two-press toggle that ignores an empty or missing list. The first press
            // enters select-all mode and disables Edit, so the two selection modes never overlap.
            // The second press gathers the selected songs, opens the convert dialog and leaves the
            // mode.
            if(view == service.btnConvert)
            {
                    if(service.listAdapter == null || service.listAdapter.getCount() == 0)
                            return;
                    if(service.listAdapter.selectAllMode)
                    {
                            service.btnEdit.setEnabled(true);
                            service.btnConvert.setImageResource(R.drawable.btn_convert);
                            List selected=new ArrayList();
                            for(SongInfo song:(List<SongInfo>) service.listAdapter.items){
                            	// The selected songs are the ones handed to convertSongs.
                            	if(song.selected)
                            		selected.add(song);
                            }
                            // The list is copied into a typed array sized to the selection, so an
                            // empty selection still reaches showConvertDialog as a zero-length
                            // array.
                            MainService.showConvertDialog(service, (SongInfo[]) selected.toArray(new SongInfo[selected.size()]));

                            service.listAdapter.getCheckedPaths();
                    } else
                    {
                            // On the first press Edit is disabled and the icon shows its check
                            // form; the flip below then turns select-all mode on.
                            service.btnEdit.setEnabled(false);
                            service.btnConvert.setImageResource(R.drawable.btn_convert_check);
                    }
                    // The mode flips after either branch, and notifyDataSetChanged makes the
                    // adapter redraw its rows for the new mode.
                    service.listAdapter.selectAllMode = !service.listAdapter.selectAllMode;
                    service.listAdapter.notifyDataSetChanged();
            } else
            if(view == service.titleText)
                    service.clickListener.onClick(service.btnHome);
            else
            if(view == service.btnPrev)
                    service.handler.sendMessage(service.handler.obtainMessage(204));
            else
            if(view == service.btnNext)
            {
                    // recordEarlySkip runs before the message is queued, so it sees the service
                    // state before the handler acts on the skip.
                    MainService.recordEarlySkip(service);
                    // Message 203 carries arg1 = 1 and arg2 = 0, while Prev above sends 204 with
                    // no arguments.
                    service.handler.sendMessage(service.handler.obtainMessage(203, 1, 0));
            } else
            if(view == service.btnHome)
            {
                    // Home moves one level up. Categories 14, 12 and 10 and the group 11, 13, 15
                    // map to the fixed parents 4, 3, 1 and 5, then the list is rebuilt and a list
                    // update is posted. Any other category in list mode drops every selection mode
                    // and returns to the menu. Outside list mode the press does nothing, because
                    // that first branch has no body.
                    if(service.listAdapter == null)
                            return;
                    // step back from the current list category
                    if(!service.listMode);
                    else
                    if(service.listCategory == 14)
                    {
                            service.listAdapter.menuMode = false;
                            service.listCategory = 4;
                            service.rebuildList();
                            service.updateControls();
                            MainService.postListUpdate(service);
                    } else
                    if(service.listCategory == 12)
                    {
                            service.listAdapter.menuMode = false;
                            service.listCategory = 3;
                            service.rebuildList();
                            service.updateControls();
                            MainService.postListUpdate(service);
                    } else
                    if(service.listCategory == 11 ||
                       service.listCategory == 13 ||
                       service.listCategory == 15)
                    {
                            service.listAdapter.menuMode = false;
                            service.listCategory = 5;
                            service.rebuildList();
                            service.updateControls();
                            MainService.postListUpdate(service);
                    } else
                    if(service.listCategory == 10)
                    {
                            service.listAdapter.menuMode = false;
                            service.listCategory = 1;
                            service.rebuildList();
                            service.updateControls();
                            MainService.postListUpdate(service);
                    } else
                    {
                            // At the top level both icons return to their idle form, checked paths
                            // are read back from the adapter, and all selection flags are cleared
                            // with menuMode set before rebuildList runs.
                            service.btnEdit.setImageResource(R.drawable.btn_delete_idle);
                            service.btnConvert.setImageResource(R.drawable.btn_convert);
                            service.listAdapter.getCheckedPaths();
                            service.listAdapter.selectFilesMode = false;
                            service.listAdapter.selectAllMode = false;
                            service.listAdapter.menuMode = true;
                            service.rebuildList();
                            service.updateControls();
                    }
            } else
            if(view == service.btnBack)
            {
                    if(service.listAdapter == null)
                            return;
                    // Back first clears an active search filter and reloads the items; only when
                    // no filter is set does it open the search dialog.
                    if(service.listAdapter.filterText != null && service.listAdapter.filterText.length() > 0)
                    {
                            service.listAdapter.filterText = "";
                            service.listAdapter.loadItems();
                            service.updateControls();
                    } else
                    {
                            // The dialog is built from the service context, so its window is given
                            // the system alert type below; Android does not show an ordinary
                            // dialog from a non-activity context.
                            View dialogView = LayoutInflater.from(service.context).inflate(R.layout.show_add, null);
                            android.app.AlertDialog.Builder builder = new API_LV_11().give_me_builder(service.context);
                            builder.setView(dialogView);
                            
                            builder.setTitle(R.string.app_name);
                            builder.setCancelable(false);
                			builder.setOnKeyListener(AudioFileUtils.keyListener);

                            EditText  searchEdit = (EditText )dialogView.findViewById(R.id.EditText01);
                            searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                            // Enter only hides the soft keyboard; the filter is applied from the
                            // positive button.
                            searchEdit.setOnKeyListener(new EnterKeyHideListener(this,searchEdit));

                            builder.setPositiveButton(R.string.search, new SearchConfirmListener(this,searchEdit));
                            builder.setNegativeButton(R.string.cancel, null);
                            AlertDialog dialog = builder.create();
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            dialog.show();
                    }
            } else
            if(view == service.btnRepeat)
            {
                    // repeatMode cycles through 0 to 3: from 3 the sum 4 wraps back to 0.
                    service.repeatMode = (service.repeatMode + 1) % 4;
                    service.updateControls();
            } else
            if(view == service.btnListMode)
            {
                    Intent intent = new Intent(service.context, MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                    // non-activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.context.startActivity(intent);
                    service.hideOverlay();
            } else
            if(view == service.bitrateText)
            {
                    // Rates and bitrates can change only while the service is neither active nor
                    // armed.
                    if(service.active || service.armed)
                            return;
                    if(service.recordFormat == AudioFormat.FLAC)
                    {
                            // FLAC steps 8000, 16000, 22050 and 32000. Since 32000 is not a case,
                            // the next press falls to the default 44100, and the one after that
                            // returns to 8000. Any unknown rate also lands on 44100.
                            switch(service.flacSampleRate)
                            {
                            case 22050:
                                    service.flacSampleRate = 32000;
                                    break;

                            case 16000:
                                    service.flacSampleRate = 22050;
                                    break;

                            case 44100:
                                    service.flacSampleRate = 8000;
                                    break;

                            case 8000:
                                    service.flacSampleRate = 16000;
                                    break;

                            default:
                                    service.flacSampleRate = 44100;
                                    break;
                            }
                            service.recordSampleRate = service.flacSampleRate;
                    } else if(service.recordFormat == AudioFormat.WAV)
                    {
                            // WAV uses the same path plus 48000: 8000, 16000, 22050, 32000, then
                            // 44100 through the default, 48000, and back to 8000.
                            switch(service.waveSampleRate)
                            {
                            case 22050:
                                    service.waveSampleRate = 32000;
                                    break;

                            case 16000:
                                    service.waveSampleRate = 22050;
                                    break;

                            case 44100:
                                    service.waveSampleRate = 48000;
                                    break;

                            case 48000:
                                    service.waveSampleRate = 8000;
                                    break;

                            case 8000:
                                    service.waveSampleRate = 16000;
                                    break;

                            default:
                                    service.waveSampleRate = 44100;
                                    break;
                            }
                            service.recordSampleRate = service.waveSampleRate;
                    } else if(service.recordFormat == AudioFormat.MP3)
                    {
                            // MP3 bitrates go 96, 128 (reached from 96 through the default), 192,
                            // 256, 320, then 0, which leads back to 96. This branch leaves
                            // recordSampleRate unchanged.
                            switch(service.mp3Bitrate)
                            {
                            case 256:
                                    service.mp3Bitrate = 320;
                                    break;

                            case 128:
                                    service.mp3Bitrate = 192;
                                    break;

                            case 320:
                                    service.mp3Bitrate = 0;
                                    break;

                            case 192:
                                    service.mp3Bitrate = 256;
                                    break;

                            case 0:
                                    service.mp3Bitrate = 96;
                                    break;

                            default:
                                    service.mp3Bitrate = 128;
                                    break;
                            }
                    } else if(service.recordFormat == AudioFormat.AMR)
                    {
                    	// AMR has no choices here, so the press is forwarded to the service's
                    	// click listener as a Format press, which in this class moves AMR to MP3
                    	// and does its own refresh. The return skips the bitrate flash.
                    	service.clickListener.onClick(service.formatText);
                            return;
                    }
                    service.updateControls();
                    service.bitrateText.startAnimation(service.flashAnimation);
            } else
            if(view == service.formatText)
            {
                    if(service.active || service.armed)
                            return;
                    // Formats cycle AMR, MP3, WAV, FLAC, then back to MP3, so AMR is not reached
                    // again from this button. Entering FLAC loads flacSampleRate, and leaving FLAC
                    // sets recordSampleRate to waveSampleRate.
                    if(service.recordFormat == AudioFormat.AMR)
                            service.recordFormat = AudioFormat.MP3;
                    else
                    if(service.recordFormat == AudioFormat.MP3)
                            service.recordFormat = AudioFormat.WAV;
                    else
                    if(service.recordFormat == AudioFormat.WAV)
                    {
                            service.recordFormat = AudioFormat.FLAC;
                            service.recordSampleRate = service.flacSampleRate;
                    } else
                    if(service.recordFormat == AudioFormat.FLAC)
                    {
                            service.recordFormat = AudioFormat.MP3;
                            service.recordSampleRate = service.waveSampleRate;
                    }
                    service.updateControls();
                    service.formatText.startAnimation(service.flashAnimation);
            } else
            if(view == service.btnAction)
            {
                    // With closeAction 1 the button stops the whole service when it is neither
                    // active nor armed; otherwise it only hides the overlay and the work goes on.
                    // Other closeAction values always just hide it.
                    if(service.closeAction == 1)
                    {
                            if(!service.active && !service.armed)
                                    service.context.stopSelf();
                            else
                                    service.hideOverlay();
                    } else
                    {
                            service.hideOverlay();
                    }
            } else
            if(view == service.btnSensor)
            {
                    service.soundDetection = !service.soundDetection;
                    service.updateControls();
            } else
            if(view == service.btnBoost)
            {
                    service.boostOn = !service.boostOn;
                    service.updateControls();
            } else
            if(view == service.btnRecord)
            {
                    // Record depends on state. With no active session it calls startRecording.
                    // When the session is active and playing, it toggles the AudioTrack. When the
                    // session is active but not playing, it calls pauseRecording.
                    if(service.active)
                    {
                            if(service.playing)
                            {
                                    // The toggle is skipped while seeking or when no track exists,
                                    // but the controls are still refreshed. A stopped or paused
                                    // track is started, and a playing one is paused with paused
                                    // set to true.
                                    if(service.audioTrack != null && !service.seeking)
                                    {
                                            service.paused = false;
                                            // paused ends true only after a pause.
                                            if(service.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
                                            {
                                                    service.audioTrack.play();
                                            } else
                                            if(service.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
                                            {
                                                    service.audioTrack.play();
                                            } else
                                            if(service.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                            {
                                                    service.audioTrack.pause();
                                                    service.paused = true;
                                            }
                                    }
                                    service.updateControls();
                            } else
                            {
                                    MainService.pauseRecording(service);
                            }
                    } else
                    {
                            MainService.startRecording(service);
                    }
            } else
            if(view == service.btnEject)
            {
                    // Eject stops everything only when the service is active or armed; otherwise
                    // the press is ignored.
                    if(service.active || service.armed)
                            service.stopAll();
            } else
            if(view == service.btnEjectRevert)
            {
                    // When switching into list mode while neither active nor playing, the time
                    // display is blanked first.
                    if(!service.listMode)
                    {
                            if(!service.active && !service.playing)
                                    service.timeText.setText("");
                    }
                    service.setListMode(!service.listMode);
            } else
            if(view == service.btnEdit && service.listAdapter != null && service.listAdapter.getCount() != 0)
            {
                    // Edit is the delete toggle and works only on a non-empty list. The first
                    // press enters file-selection mode and disables Convert. The second collects
                    // the checked paths, restores both buttons and, if any paths were checked,
                    // asks for confirmation before DeleteConfirmListener removes them.
                    if(service.listAdapter.selectFilesMode)
                    {
                            service.btnEdit.setImageResource(R.drawable.btn_delete_idle);
                            service.btnConvert.setEnabled(true);
                            final String[] paths = service.listAdapter.getCheckedPaths();
                            if(paths != null && paths.length > 0)
                            {
                                    try
                                    {
                                    	DialogInterface.OnClickListener listener 
                                    	 = new DeleteConfirmListener(this,paths);
                                            // The message gets a leading newline and then one
                                            // newline before each path, so the paths appear as a
                                            // separate block, one per line.
                                            String pathList="\n";
                                            for(int i=0;i<paths.length;i++){
                                            	pathList=pathList+"\n"+paths[i];
                                            }
                                            android.app.AlertDialog.Builder builder = new API_LV_11
                                            	().give_me_builder(service.context);
                        					
                        					builder
                                            .setTitle(R.string.app_name)
                                            .setMessage(service.context
											.getString(R.string.are_you_want_to_delete)+pathList)
									        .setNegativeButton(R.string.cancel, null)
									        .setPositiveButton(R.string.ok,listener);
									final AlertDialog dialog=builder.create();
									// As with the search dialog, the system alert window type lets
									// this dialog appear from the service context.
									dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                									dialog.show();
                                    }
                                    catch(Exception exception)
                                    {
                                            // A failure while building or showing the dialog is
                                            // only printed, so nothing is deleted, and the mode
                                            // still flips off below.
                                            exception.printStackTrace();
                                    }
                            }
                    } else
                    {
                            service.btnEdit.setImageResource(R.drawable.btn_delete);
                            service.btnConvert.setEnabled(false);
                    }
                    // The flip runs in both branches, so a second press always leaves selection
                    // mode, even when nothing was checked.
                    service.listAdapter.selectFilesMode = !service.listAdapter.selectFilesMode;
                    service.listAdapter.notifyDataSetChanged();
            }
    }
}
