/*
 * Bound to the looper of the thread that creates it, it turns numbered messages into UI and
 * playback actions. Code 0 is the position tick, and 65 and 66 come from conversion. 202 ends a
 * track and posts 203, which picks the next track by repeatMode. 204 goes back, and 888 carries a
 * media key code in arg1. Every case reads and writes MainService fields directly.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

final class PlaybackHandler extends Handler {
	
	final MainService service;
	
	PlaybackHandler(MainService service) {
		super();
		this.service = service;
	}
	
	/**
	 * 播放下一首歌曲, 若播放列表不足两首或没有当前音轨, 则重置列表与控件
	 */
	private void playNextTrack() {
		// Finds the current track in the queue, matching a normal track by path and a hidden track
		// by title, then plays the one after it. If the track is not found, position stays -1 and
		// play starts at index 0. In a queue of five, the last index wraps to the first because 5
		// % 5 = 0. With fewer than two tracks, or no current track, it resets the list mode and
		// controls instead.
		if (service.playQueue != null && service.playQueue.size() > 1 && service.currentTrack != null) {
			int position = -1;
			for (SongInfo info : service.playQueue) {
				if (info.path.equals(service.currentTrack.path) && !info.hidden) {//播放正常歌曲
					position = service.playQueue.indexOf(info);
					break;
				} else if (info.title.equals(service.currentTrack.title) && info.hidden) {//播放隐藏音轨
					position = service.playQueue.indexOf(info);
					break;
				}
			}
			// 播放下一首歌
			position++;
			position %= service.playQueue.size();
			service.playTrack(service.playQueue.get(position));
		} else {
			service.setListMode(service.listModeOnStart);
			service.updateControls();
		}
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		super.handleMessage(msg);
		// Messages that arrive after the service is destroyed are dropped, so no view is touched.
		if (service.destroyed) return;
		switch (msg.what) {
			case 0:
				// A hidden track ends as soon as the position passes its duration, without
				// waiting for the player to reach its end.
				if (service.playing && service.currentTrack != null && service.currentTrack.hidden && service.position > service.currentTrack.duration) {
					MainService.requestStop(service, service.currentTrack.hidden);
					break;
				}
				int sec = (int) (service.position / 1000);
				// lastTick limits the display to one update per second of position, and nothing is
				// redrawn while seeking.
				if (sec != service.lastTick && !service.seeking) {
					if (!service.armed && !service.paused) service.timeText.clearAnimation();
					service.lastTick = sec;
					// The notification is not rebuilt while the screen is off, unless it is
					// playing or fully idle.
					if (!service.screenOff || service.playing || (!service.active && !service.armed)) service.buildNotification(true);
					if (sec != 0) {
						// "HH:mmss" in GMT formats the position as a duration, and the span from
						// index 5 shrinks the seconds: 3725000 ms gives "01:0205", with "05" drawn
						// at 0.6 size.
						SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mmss");
						timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						String timeText = timeFormat.format(service.position);
						SpannableString timeSpan = new SpannableString(timeText);
						timeSpan.setSpan(new RelativeSizeSpan(0.6f), 5, timeText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						service.timeText.setText(timeSpan);
						service.timeText.setTextSize(28f);
						service.progressBar.setProgress(sec);
					}
				}
				break;
			case 44:
				service.stopAll();
				break;
			case 45:
				MainService.startRecording(service);
				break;
			case 46:
				service.stopAll();
				break;
			case 65:
				service.buildNotification(true);
				break;
			case 66:
				service.buildNotification(true);
				service.selectedIndex = 1;
				service.showOverlay();
				service.rebuildList();
				service.updateControls();
				break;
			case 80:
				if (!service.soundDetecting) {
					service.soundDetecting = true;
					service.timeText.startAnimation(service.pulseAnimation);
					service.buildNotification(true);
				}
				break;
			case 81:
				if (service.soundDetecting) {
					service.soundDetecting = false;
					service.timeText.clearAnimation();
					service.buildNotification(true);
				}
				break;
			case 100:
				service.setListMode(service.listMode);
				break;
			case 200:
				service.updateControls();
				break;
			case 201:// 恢复到初始状态
				// Resets only when nothing is active or armed. Outside list mode it shows the
				// output file's name, the position and the file size. It shows ERROR when
				// File.length reports 0, as it also does for a missing file.
				if (!service.active && !service.armed) {
					service.lastTick = 0;
					service.progressBar.setProgress(0);
					service.fileNameEdit.setText("");
					System.gc();
					if (!service.listModeOnStart) {
						long fileSize = new File(service.outputPath).length();
						if (fileSize > 0) {
							SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
							timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							String timeText = " OK (" + timeFormat.format(service.position);
							String fileName = new File(service.outputPath).getName();
							service.timeText.setText(fileName + timeText + " " + AudioFileUtils.formatSize(fileSize) + ")");
							service.timeText.setTextSize(20f);
						} else {
							service.timeText.setTextSize(20f);
							service.timeText.setText("ERROR");
						}
					} else {
						service.timeText.setText("");
					}
					service.listAdapter.menuMode = false;
					service.selectedIndex = 0;
					service.setListMode(service.listModeOnStart);
				}
				break;
			case 202:// 读取完毕后将 View 状态重置
				service.lastTick = 0;
				// msg.obj must be a Boolean. A finished track updates the play counts and posts
				// message 203 with arg1 0 after 10 ms.
				boolean finished = (Boolean) msg.obj;
				service.progressBar.setProgress(0);
				if (service.listMode) service.listView.invalidateViews();
				if (!service.playing) service.timeText.setText("");
				if (finished) {
					// 更新播放次数, 录音文件不计
					if (!service.currentTrack.path.startsWith(service.workingPath + File.separator + "AudioMaster_Record")) {
						HashMap<String, Long> playCounts = MainService.loadPlayCounts();
						String key = service.currentTrack.path;
						// Hidden tracks are counted under their url and normal tracks under their
						// path, the same key scheme the favorites check below uses.
						if (service.currentTrack.hidden) key = service.currentTrack.url;
						Long oldCount = playCounts.get(key);
						if (oldCount == null) oldCount = 0L;
						oldCount++;
						playCounts.put(key, oldCount);
						// Keeps the map near 25 entries by dropping the one with the lowest count,
						// other than the track just counted. On a tie, the first one met in HashMap
						// order is dropped.
						if (playCounts.size() >= 26) {// 删除播放次数最少的音轨
							Long leastCount = 999999999999999L;
							String leastKey = "";
							for (String item : playCounts.keySet()) {
								Long count = playCounts.get(item);
								if (count < leastCount && !item.equals(key)) {
									leastCount = count;
									leastKey = item;
								}
							}
							playCounts.remove(leastKey);
						}
						MainService.savePlayCounts(playCounts);
					}
					service.handler.sendMessageDelayed(service.handler.obtainMessage(203), 10);
				} else if (!service.playing) {
					service.setListMode(service.listModeOnStart);
					service.updateControls();
				}
				break;
			case 203:// 歌曲切换
				// arg1 of 1 asks for the next track. The 203 posted by case 202 has arg1 0, so
				// repeat mode 0 stops there and mode 2 replays the current track, while mode 1
				// always advances.
				if (service.repeatMode == 0) {
					if (msg.arg1 == 1) playNextTrack();
					else {
						service.setListMode(service.listModeOnStart);
						service.updateControls();
					}
				} else if (service.repeatMode == 2) {
					if (msg.arg1 == 1) playNextTrack();// 下一首
					else if (service.currentTrack != null) {// 重新播放当前音轨
						service.playTrack(service.currentTrack);
					}
				} else if (service.repeatMode == 1) {// 播放列表循环
					playNextTrack();
				} else if (service.repeatMode == 3) {// 随机播放
					if (service.playQueue != null && service.playQueue.size() > 1 && service.currentTrack != null) {
						int position = -1;
						for (SongInfo info : service.playQueue) {
							if (info.path.equals(service.currentTrack.path)) {
								position = service.playQueue.indexOf(info);
								break;
							} else if (info.title.equals(service.currentTrack.title) && info.hidden) {
								position = service.playQueue.indexOf(info);
								break;
							}
						}
						int next = -1;
						// With at least two tracks this loop ends, because some index differs from
						// position.
						while (true) {
							// 随机选择一首
							next = (int) (Math.random() * service.playQueue.size());
							if (next != position) break;// 保证不在同一音轨上
						}
						SongInfo nextTrack = service.playQueue.get(next);
						// 智能随机: 优先选取收藏中的音轨
						if (service.smartRandom) {
							MainService.recordEarlySkip(service);
							HashMap<String, Long> map = MainService.loadSmartPlayCounts();
							if (service.favorites != null) {
								// Smart random makes up to size / 100 + 1 more draws, such as 3
								// for 250 tracks, and keeps the first one that is a favorite. If
								// none is, the last draw is played.
								int draws = 0;
								int drawLimit = service.playQueue.size() / 100;
								while (draws <= drawLimit) {// 超时退出
									draws ++;
									do {
										// 随机选择一首
										next = (int) (Math.random() * service.playQueue.size());
									} while (next == position);// 保证不在同一音轨上
									nextTrack = service.playQueue.get(next);
									String key = nextTrack.path;
									if (nextTrack.hidden) key = nextTrack.url;
									if (map != null && map.containsKey(key)) {
										Long count = map.get(key);
										if (count == null) count = 0L;
										if ((int) (Math.random() * 20) <= count) {
											nextTrack = service.playQueue.get(next);
										}
									}
									if (!nextTrack.hidden && service.favorites.contains(nextTrack.path)) break;
									if (nextTrack.hidden && service.favorites.contains(nextTrack.url)) break;
								}
							}
						}
						service.playTrack(nextTrack);
					} else {
						service.setListMode(service.listModeOnStart);
						service.updateControls();
					}
				}
				break;
			case 204:// 上一首
				// Five seconds or more into a track, previous restarts it from 0 instead of
				// changing track.
				if (service.position >= 5000) {
					// 从头播放
					MainService.seekTo(service, 0);
				} else {
					MainService.recordEarlySkip(service);
					// Random mode returns to previousTrack and then calls clearPreviousTrack; with
					// none stored, it replays the current track.
					if (service.repeatMode == 3) {// 随机模式从历史跳回去
						if (service.previousTrack != null) {
							service.playTrack(service.previousTrack);
							MainService.clearPreviousTrack(service);
						} else {
							if (service.currentTrack != null) service.playTrack(service.currentTrack);
						}
					} else {
						if (service.playQueue != null && service.playQueue.size() > 1 && service.currentTrack != null) {
							int position = -1;
							for (SongInfo info : service.playQueue) {
								if (info.path.equals(service.currentTrack.path) && !info.hidden) {//播放正常歌曲
									position = service.playQueue.indexOf(info);
									break;
								} else if (info.title.equals(service.currentTrack.title) && info.hidden) {//播放隐藏音轨
									position = service.playQueue.indexOf(info);
									break;
								}
							}
							position--;
							// Adding the size before the modulo wraps index 0 back to the last
							// track: (0 - 1 + 5) % 5 = 4.
							position = (position + service.playQueue.size()) % service.playQueue.size();
							service.playTrack(service.playQueue.get(position));
						} else {
							service.setListMode(service.listModeOnStart);
							service.updateControls();
						}
					}
				}
				break;
			case 888:
				// While playing, media keys act like the on-screen buttons, and rewind and fast
				// forward seek 5000 ms either way. When idle, a key starts the queue's first
				// track, or else the current track. Failing both, it clicks list row 2 in menu
				// mode or row 0 otherwise.
				if (service.playing && service.active) {
					switch (msg.arg1) {
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:// 播放/暂停
						case KeyEvent.KEYCODE_MEDIA_PLAY:
						case KeyEvent.KEYCODE_MEDIA_PAUSE:
							service.clickListener.onClick(service.btnRecord);
							break;
						case KeyEvent.KEYCODE_MEDIA_REWIND:// 倒退 5 秒
							MainService.seekTo(service, (long) (service.position - 5 * 1000));
							break;
						case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:// 快进 5 秒
							MainService.seekTo(service, (long) (service.position + 5 * 1000));
							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:// 下一首
							service.clickListener.onClick(service.btnNext);
							break;
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:// 上一首
							service.clickListener.onClick(service.btnPrev);
							break;
					}
				} else if (!service.active && !service.armed) {
					// 从播放列表第一首开始播放
					if (service.playQueue != null && service.playQueue.size() > 0) {
						service.playTrack(service.playQueue.get(0));
					} else if (service.currentTrack != null) {
						// 重新播放当前音轨
						service.playTrack(service.currentTrack);
					} else if (service.listAdapter != null) { // 歌曲列表，选中交互
						if (service.listAdapter.menuMode) {
							service.itemClickListener.onItemClick(null, null, 2, 0);
						} else {
							service.itemClickListener.onItemClick(null, null, 0, 0);
						}
					}
				}
			break;
		}
	}
}
