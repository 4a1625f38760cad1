/*
 * Shows one Bible chapter as HTML in a WebView. It builds verse paragraphs from up to three SQLite
 * tables, interleaving one verse per language per round, adds bookmark, note and sync classes, and
 * fills the results into an asset template. verseList records the rendered verses in page order,
 * so positions sent by the page's JavaScript (share, play, edit, bookmark, select) index straight
 * into it, and the timing lists let audio progress scroll the page. The fragment also keeps up to
 * three AudioView panels and one settings view in audioLayout. Navigation re-enters selectChapter,
 * which resets per-chapter state, re-renders and saves book and chapter in the "BIBLE"
 * preferences; where an AudioUtil method called by name returns null, a built-in default is used.
 */
package com.jalbeza.bible;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import c.c.a.d_2;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.a_2;
import com.jalbeza.audio.g;
import com.jalbeza.dto.CommentInfo;
import com.jalbeza.dto.TimingInfo;
import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class VerseFragment extends Fragment {

	
	/**
	 * One-based book number; every name or chapter-count array is indexed with bookId - 1.
	 */
	public int bookId;
	
	/**
	 * One-based chapter number within bookId.
	 */
	public int chapterId;

    /**
     * Verse id that first-language audio progress last scrolled to; selectChapter sets it to -1 so
     * the first progress update after a render always scrolls.
     */
    int lastAudioIndex;

    /**
     * Same as lastAudioIndex, but for second-language audio progress.
     */
    int lastAudioSecondIndex;

    /**
     * verseList position of the verse whose note dialog clickEdit opened; afterSaveNote reads it,
     * so both calls must happen within the same rendered chapter.
     */
    int lastNoteIndex;

	/**
	 * One-based verseList position to scroll to and select once the page finishes loading; any
	 * value above zero triggers it, and onPageFinished resets it to zero so it fires only once.
	 */
	public int needToScrollVerseId;

	public void updateBackground(){
        // Background choices are stored zero-based and resources are numbered from one, so stored
        // value 0 loads drawable "background1" and 2 loads "background3".
        SharedPreferences settingsFile =getActivity().getApplicationContext().getSharedPreferences("BIBLE",android.content.Context.MODE_PRIVATE);
        final int background=settingsFile.getInt("background",0);
        final int backgroundId=getResources().getIdentifier("background"+(background+1), "drawable", getActivity().getPackageName());
        final WebView verseWebView=((WebView)getActivity().findViewById(R.id.verse_web_view));
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), backgroundId);
        BitmapDrawable draw = new BitmapDrawable(getResources(), bitmap);
        // Tiling repeats the bitmap over the whole WebView instead of stretching it.
        draw.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // setBackground exists only from API 16; older platforms use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT>=16) {
            verseWebView.setBackground(draw);
        }
        else{
            verseWebView.setBackgroundDrawable(draw);
        }
    }
	
	public void updateFontSize(){
        SharedPreferences settingsFile =getActivity().getApplicationContext().getSharedPreferences("BIBLE",android.content.Context.MODE_PRIVATE);
        final int fontSize=settingsFile.getInt("font_size",18);
        // A stored size outside 10 to 50 is ignored and the WebView keeps its current default font
        // size.
        if (fontSize < 10 || fontSize > 50) {
            return;
        }

        final WebView verseWebView=((WebView)getActivity().findViewById(R.id.verse_web_view));
        WebSettings webSettings = verseWebView.getSettings();
        webSettings.setDefaultFontSize(fontSize);
    }
	
	/**
	 * Re-renders the current chapter; like any selectChapter call, it also clears the selection
	 * and the last-scrolled audio indices.
	 */
	public void reloadVerse() {
	    selectChapter(bookId, chapterId);
  }
	
	void updateToolbarTitle(Integer bookId){
		// Title is the book abbreviation and subtitle the full name. Both arrays are zero-based,
		// so bookId 1 reads element 0.
		Toolbar toolBar=(Toolbar)getActivity().findViewById(R.id.toolBar);
		String[] bookNameArray = Util.PROTESTANT_BOOK_NAME_ABBRE_ARRAY;
		// AudioUtil's getBookNameAbbrArray wins when it returns non-null; otherwise the Protestant
		// abbreviation table stays in use.
		Object localBookNameArray = Util.invokeStaticMethod("getBookNameAbbrArray", AudioUtil.class,
				new Class[] { Context.class },
				new Object[]{getActivity()});

		if (localBookNameArray != null) {
			bookNameArray = (String[]) localBookNameArray;
		}

		String bookName=bookNameArray[bookId-1];
		toolBar.setTitle(bookName);
		String[] chineseBookNames = AudioUtil.getBookNameArray(getActivity());
		String chineseBookName=chineseBookNames[bookId-1];
		toolBar.setSubtitle(chineseBookName);
	}
	
	/**
	 * Type 0 asks makeLocalAudio and any other type asks makeSecondAudio. The result is {bookId,
	 * chapterId, url, fileName}; it relies on the maker returning a two-element array.
	 */
	public static Object[] getAudioUrl(Context context, int bookId, int chapterId, int type) {

	    String audioUrl, audioFileName;
		if (type == 0) {
		    String[] data = makeLocalAudio(context, bookId, chapterId);
		    audioUrl = data[0];
		    audioFileName = data[1];
		} else {
		    String[] data = makeSecondAudio(context, bookId, chapterId);
		    audioUrl = data[0];
		    audioFileName = data[1];
        }

		return new Object[] {bookId, chapterId, audioUrl, audioFileName};
		
	}
	
	/**
	 * Resolves the chapter after (bookId, chapterId) and returns its audio data, or null when
	 * there is no next chapter.
	 */
	public static Object[] getNextAudioUrl(Context context, int bookId, int chapterId, int type) {
		
		int[] nextIds = getNextBookChapterId(bookId, chapterId);
		if (nextIds == null) {
			return null;
		}
		return getAudioUrl(context, nextIds[0], nextIds[1], type);
	}
	
	/**
	 * Uses the fixed Protestant chapter counts. For example, if book 1 has 50 chapters, (1, 49)
	 * gives (1, 50), (1, 50) gives (2, 1), and the last chapter of the last book gives null.
	 */
	public static int[] getNextBookChapterId(int bookId, int chapterId) {
		
		int[] chapterCountArray = Util.PROTESTANT_CHAPTER_COUNT_ARRAY;
		int nextBookId = bookId, nextChapterId = chapterId;
		int currentBookChapterCount = chapterCountArray[bookId - 1];
		int bookCount = chapterCountArray.length;
		if (chapterId < currentBookChapterCount) {
			// has next chapter in current book
			nextChapterId  = chapterId + 1;
		} else if(bookId < bookCount) {
			// move to the first chapter of the next book
			nextBookId = bookId + 1;
			nextChapterId = 1;
			
		} else {
			// Zero marks the end of the canon; the check below turns it into a null result.
			nextBookId = 0;
		}
		
		if (nextBookId > 0) {
			return new int[]{nextBookId, nextChapterId};
		}
		
		return null;
	}
	
	/**
	 * (2, 5) gives (2, 4), and (2, 1) gives book 1 at its last chapter. (1, 1) leaves pBookId at
	 * 0, so the result is null.
	 */
	public static int[] getPreviousBookChapterId(int bookId, int chapterId) {
		int pBookId=0, pChapterId=0;
		if (chapterId > 1) {
			// has previous chapter in current book
			pChapterId = chapterId - 1;
			pBookId = bookId;
		} else if(bookId > 1) {
			// move to the last chapter of the previous book
			pBookId = bookId - 1;
			// The count array is zero-based, so the previous book's count sits at pBookId - 1.
			pChapterId = Util.PROTESTANT_CHAPTER_COUNT_ARRAY[pBookId -1];
		}
		
		if (pBookId > 0) {
			return new int[]{pBookId, pChapterId};
		}
		
		return null;
	}

    /**
     * Refreshes the panels in order 0, 1, 2 so each one's insert index matches the panels already
     * placed. It then adds the settings view once; the tag lookup prevents duplicates on later
     * renders.
     */
    public void updateDownloadButton(){
		updateFirstAudioPanel();

        updateSecondAudioPanel();

		// A null third table name means no third language, so any stale third panel is removed
		// instead of refreshed.
		Object thirdTable = Util.invokeStaticMethod("getThirdTableName", AudioUtil.class ,
                new Class[]{Context.class}, new Object[]{getActivity()});
		if (thirdTable == null) {
            AudioView thirdAudioView=(AudioView)getView().findViewWithTag("audio_view_2");
			if(thirdAudioView != null) {
                ViewGroup viewGroup = (ViewGroup) (thirdAudioView.getParent());
                viewGroup.removeView(thirdAudioView);
            }
		} else {
			updateThirdAudioPanel();
		}

        ViewGroup  audioLayout=(ViewGroup)getView().findViewById(R.id.audioLayout);
        // Appended after the audio panels, so it stays last as long as panels are inserted at
        // indices 0 to 2.
        if(audioLayout.findViewWithTag("AudioSettingView") == null) {
			LinearLayout settingView=new AudioSettingView(getActivity(),audioLayout,null);
			settingView.setTag("AudioSettingView");
            audioLayout.addView(settingView);
        }
	}
	
	AudioView buildAudioView(int langId, int audioType, int index) {
		// Other methods find the panel by this tag, e.g. "audio_view_1" for the second language
		// and "audio_view_" plus a verse's e field in clickPlay and selectRow.
		String tag = "audio_view_"+langId;
        AudioView audioView = new AudioView(getActivity(), null);
        audioView.setTag(tag);
        audioView.d =langId;
        audioView.buildView(audioType);
        ViewGroup audioLayout = (ViewGroup)getView().findViewById(R.id.audioLayout);
        // When earlier panels are hidden, the requested index can exceed the child count. For
        // example, index 1 with an empty layout appends at the end instead of inserting.
        if(index > audioLayout.getChildCount()) {
            audioLayout.addView(audioView);
        } else {
            audioLayout.addView(audioView, index);
        }
			
		return audioView;
	}
	
	void updateFirstAudioPanel() {

		// Recorded audio exists when makeLocalAudio returns a path; otherwise the panel is built
		// as a text-to-speech panel.
		String[] audioData = makeLocalAudio(getActivity(), bookId, chapterId);
		int audioType;
		if (audioData == null) {
			audioType = BibleConfig.AUDIO_TYPE_TTS;
		} else {
			audioType = BibleConfig.AUDIO_TYPE_REAL;
		}

		SharedPreferences settingsFile =getActivity().getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
		boolean showFirst=settingsFile.getBoolean("show_local",true);

        AudioView audioView=(AudioView)getView().findViewWithTag("audio_view_0");
		if (audioView != null) {
			// A panel whose audio type no longer matches is removed and rebuilt, not reconfigured.
			// A hidden panel is also removed.
			if (!showFirst || audioType != audioView.getAudioType()) {
				// destroy old AudioView
                ViewGroup viewGroup = (ViewGroup) (audioView.getParent());
                viewGroup.removeView(audioView);
                audioView = null;
            }
        } 
        
        if (!showFirst) {
        	return;
        }
        
        if (audioView == null) {
            // add new audio view
            audioView = buildAudioView(0, audioType, 0);
        }
        
        // Only a recorded-audio panel gets a download target; a text-to-speech panel keeps the
        // state it was built with.
        if (audioView.getAudioType() == BibleConfig.AUDIO_TYPE_REAL) {
			Object audioLabel= Util.invokeStaticMethod("getLocalLabel", AudioUtil.class,
					new Class[]{Context.class},
					new Object[]{getActivity()});

	        updateRealAudioView(audioView, audioData[0], audioData[1], (String)audioLabel);
        }
	}

	/**
	 * Prefers the {path, fileName} pair from AudioUtil's makeLocalAudio. If that returns null, it
	 * falls back to getLocalAudio for the path and a_2.c for the file name.
	 */
	public static String[] makeLocalAudio(Context context, int bookId, int chapterId) {

		Object localAudioResult = Util.invokeStaticMethod("makeLocalAudio", AudioUtil.class,
				new Class[]{Context.class, Integer.class, Integer.class},
				new Object[]{context, bookId, chapterId});

		String audioPath, audioFile;
		if (localAudioResult == null) {
			audioPath = AudioUtil.getLocalAudio(context, bookId, chapterId);
			audioFile = a_2.c(bookId, chapterId);
		} else {
			String[] audios = (String[])localAudioResult;
			audioPath = audios[0];
			audioFile = audios[1];
		}

		// A null path means no recorded audio for this chapter; callers take the null result as
		// "use text-to-speech".
		if (audioPath == null) {
			return null;
		}

		return  new String[] { audioPath, audioFile};
	}

	/**
	 * Works like updateFirstAudioPanel but is governed by show_english. A text-to-speech panel
	 * here still gets the label.
	 */
	void updateSecondAudioPanel() {

		SharedPreferences settingsFile =getActivity().getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
		boolean showEnglish=settingsFile.getBoolean("show_english",true);

        String[] audioData = makeSecondAudio(getActivity(), bookId, chapterId);
        int audioType;
		if (audioData == null) {
			audioType = BibleConfig.AUDIO_TYPE_TTS;
		} else {
			audioType = BibleConfig.AUDIO_TYPE_REAL;	
		}

        AudioView audioView=(AudioView)getView().findViewWithTag("audio_view_1");

        if (audioView != null) {
			if (!showEnglish || audioType != audioView.getAudioType()) { // destroy old AudioView
                ViewGroup  viewGroup=(ViewGroup)(audioView.getParent());
                viewGroup.removeView(audioView);
                audioView = null;
            }
        } 
        
        if (!showEnglish) {
        	return;
        }
        
        if (audioView == null) {
            audioView = buildAudioView(1, audioType, 1);
        }

		String label = (String) Util.invokeStaticMethod("getSecondLabel", AudioUtil.class,
				new Class[]{Context.class},
				new Object[]{getActivity()});

        if (audioView.getAudioType() == BibleConfig.AUDIO_TYPE_REAL) {

			if (label == null) {
				// Recorded audio always gets a label: a_2.b is used when AudioUtil supplies none.
				// A text-to-speech panel keeps its layout label in that case.
				label = a_2.b(getActivity());
			}

            updateRealAudioView(audioView, audioData[0], audioData[1], label);

        } else {
            TextView audioLabel = (TextView)audioView.findViewById(R.id.music_label);
            if (label != null) {
                audioLabel.setText(label);
            }
        }
		
	}

	/**
	 * Unlike the other two panels, no text-to-speech panel is built here. When getThirdAudio
	 * returns null, any existing third panel is removed and the method returns.
	 */
	void updateThirdAudioPanel() {

		Object audioData = Util.invokeStaticMethod("getThirdAudio", AudioUtil.class,
				new Class[]{Context.class, Integer.class, Integer.class},
				new Object[]{getActivity(), bookId, chapterId});
		int audioType;
		if (audioData == null) {
			audioType = BibleConfig.AUDIO_TYPE_TTS;
		} else {
			audioType = BibleConfig.AUDIO_TYPE_REAL;
		}

		AudioView audioView=(AudioView)getView().findViewWithTag("audio_view_2");

		if (audioView != null) {
			if (audioData == null || audioType != audioView.getAudioType()) { // destroy old AudioView
                ViewGroup viewGroup = (ViewGroup) (audioView.getParent());
                viewGroup.removeView(audioView);
                audioView = null;
			}
		}

		if (audioData == null) {
			return;
		}

		if (audioView == null) {
			audioView = buildAudioView(2, audioType, 2);
		}

		String label = (String) Util.invokeStaticMethod("getThirdLabel", AudioUtil.class,
				new Class[]{Context.class},
				new Object[]{getActivity()});

		if (audioData == null) {
            TextView audioLabel = (TextView)audioView.findViewById(R.id.music_label);
            if(label != null) {
                audioLabel.setText(label);
            }
		} else {

			// getThirdAudio's non-null result is taken as a {url, fileName} array.
			String[] audioArray = (String[])audioData;
			updateRealAudioView(audioView, audioArray[0], audioArray[1], label);
		}

	}

	/**
	 * Returns {url, fileName}, or null when no URL is found. A non-null getEnglishAudio result is
	 * used only when it is a String[]; any other type also yields null.
	 */
	public static String[] makeSecondAudio(Context context, int bookId, int chapterId) {

        String audioUrl = null, audioFileName = null;

        Object secondAudioResult = Util.invokeStaticMethod("getEnglishAudio", AudioUtil.class,
                new Class[]{Context.class, Integer.class, Integer.class},
                new Object[]{context, bookId, chapterId});

        if (secondAudioResult == null) {

            String audioSuffix = "";

            SharedPreferences settingsFile = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

            // The same preference key picks the second-language table in buildBilingualVerse, so
            // text and audio follow one setting.
            String englishVersion = settingsFile.getString("english_version", "verse_kjv");

            if ("verse_kjv".equalsIgnoreCase(englishVersion)) {

                int kjvAudioType = settingsFile.getInt("kjv_audio_type", 0);
                // KJV and ESV each have two audio sources chosen by an int preference. The default
                // 0 picks the source whose file name carries "_sync".
                if (kjvAudioType != 0) {
                    audioUrl = a_2.b(context, bookId, chapterId);
                } else {
                    audioUrl = a_2.c(context, bookId, chapterId);
                    audioSuffix = "_sync";
                }

            } else if ("verse_niv".equalsIgnoreCase(englishVersion)) {
                audioUrl = a_2.d(bookId, chapterId);
            } else if ("verse_esv".equalsIgnoreCase(englishVersion)) {

                int esvAudioType = settingsFile.getInt("esv_audio_type", 0);
                if (esvAudioType != 0) {
                    audioUrl = a_2.a(bookId, chapterId);
                } else {
                    audioUrl = a_2.b(bookId, chapterId);
                    audioSuffix = "_sync";
                }

            } else if("verse_web".equalsIgnoreCase(englishVersion)){
                audioUrl=a_2.f(bookId,chapterId);
            }

            // For book 1, chapter 3, "verse_kjv" and kjv_audio_type 0 this gives
            // "bible_1_3_verse_kjv_sync.mp3". The suffix keeps the two sources' files apart on
            // disk.
            audioFileName = "bible_" + bookId + "_" + chapterId + "_" + englishVersion + audioSuffix + ".mp3";

        } else {
            if (secondAudioResult instanceof String[]) {
                String[] audios = (String[]) secondAudioResult;
                audioUrl = audios[0];
                audioFileName = audios[1];
            }
        }

        if (audioUrl != null) {
            return new String[] {audioUrl, audioFileName};
        }

		return null;
	}
	
	/**
	 * Points the panel at this chapter's download URL and local file in the a_2.d directory. It
	 * sets the label, defaulting to "CN", and marks the download button as done when the file is
	 * already on disk.
	 */
	void updateRealAudioView(AudioView audioView, String audioUrl, String audioFileName, String label) {
		
		String audioPath=a_2.d(getActivity());
		audioView.bookId =bookId;
		audioView.chapterId =chapterId;
		audioView.filePath = audioPath;
		audioView.downloadUrl =audioUrl;
		audioView.fileName =audioFileName;
		// Playback starts from zero until selectRow sets a verse's start time.
		audioView.verseStartPlayTime =0;
        TextView audioLabel = (TextView)audioView.findViewById(R.id.music_label);
        if(label != null) {
            audioLabel.setText(label);
        } else {
            audioLabel.setText("CN");
        }
        
        // 是否下载的标记
        DownloadButton downloadButton=(DownloadButton)audioView.findViewById(R.id.audioDownload);
		File file=new File(audioPath, audioView.fileName);
		if(file.exists()){
			downloadButton.setDownloadSuccess();
		}else{
			downloadButton.reset();
		}
		
		// 判断是否在播放
		if (g.h && g.i.get("langId") == audioView.d) {
			downloadButton.startSpin();
		}
		
	}
	
	/**
	 * Renders a chapter from scratch. State and lists are reset first, the HTML is built and
	 * loaded, and then the position is saved and the toolbar and audio panels are refreshed from
	 * the new bookId and chapterId.
	 */
	@SneakyThrows
	public void selectChapter(int bookId, int chapterId) {

        this.bookId = bookId;
        this.chapterId = chapterId;

        // -1 means "before the first verse", so getCurrentSpeakVerse starts at verseList position
        // 0.
        selectedIndex = -1;
        lastAudioIndex = -1;
        lastAudioSecondIndex = -1;

		final WebView verseWebView=((WebView)getActivity().findViewById(R.id.verse_web_view));
	    // A transparent page background lets the tiled drawable set by updateBackground show
	    // through.
	    verseWebView.setBackgroundColor(0);

		updateBackground();

        updateFontSize();

		WebSettings webSettings = verseWebView.getSettings();
		webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        // Exposes this fragment's @JavascriptInterface methods to the page as window.jsInterface.
        verseWebView.addJavascriptInterface(this, "jsInterface");
		
        // buildVerse and buildSingleVerse only append, so stale entries would shift every position
        // the page sends back.
        verseList.clear();
        audioTimeList.clear();
        audioTimeSecondList.clear();
		
		// The template holds the placeholders #content#, #contentfontsize#, #comment# and #dir#,
		// which are filled further down.
		String content = new String(Util.readFileFromAssets(getActivity(), "html/template.html"));  
		StringBuilder builder = new StringBuilder();

		String[] chineseBookNameArray = AudioUtil.getBookNameArray(getActivity());

        String[] secondBookNameArray = Util.PROTESTANT_BOOK_NAME_ARRAY;
		Object saObj = Util.invokeStaticMethod("getSecondBookNameArray", AudioUtil.class,
				new Class[]{Context.class},
				new Object[]{getActivity()});
		if (saObj != null) {
			secondBookNameArray = (String[])saObj;
		}

		// Name arrays are zero-based, so book 1 is at index 0.
		int bookIdOffset=bookId-1;
		firstBookName = chineseBookNameArray[bookIdOffset];
        this.secondBookName = secondBookNameArray[bookIdOffset];
		String bookFullName = firstBookName + "(" + this.secondBookName + ")";

        String title = bookFullName + " " + chapterId;

		builder.append("<h3 class='title'>"+title+"</h3>");

		String firstBibleCode = AudioUtil.getBibleCode(getActivity(), 0);
        List<String> bibleList = new ArrayList<>();
        bibleList.add(firstBibleCode);
		String secondBibleCode = AudioUtil.getBibleCode(getActivity(), 1);
		bibleList.add(secondBibleCode);

		// Bookmarks and notes for both translations are loaded once and matched per verse in
		// buildVerse by verse id and bible code.
		List<BookmarksActivity.BookmarkInfo> bookmarkList = BookmarksActivity.getBookmarkList(getActivity(), bookId, chapterId, bibleList);
		List<NotesActivity.NoteInfo> noteList = NotesActivity.getNoteList(getActivity(), bookId, chapterId, bibleList);

		List first_comments = (List<CommentInfo>) Util.invokeStaticMethod("getCommentList", AudioUtil.class,
				new Class[]{Context.class, String.class, Integer.class, Integer.class},
				new Object[]{getActivity(), firstBibleCode, bookId, chapterId});

		List second_comments = null;

		SQLiteDatabase localDatabase = AudioUtil.getDatabase(getActivity(), firstBibleCode);
		// Without the first database no verses are rendered; the page still loads with its title
		// and comments.
		if (localDatabase != null) {
			SQLiteDatabase remoteDatabase = null;
			try {

				second_comments = (List<CommentInfo>) Util.invokeStaticMethod("getCommentList", AudioUtil.class,
						new Class[]{Context.class, String.class, Integer.class, Integer.class},
						new Object[]{getActivity(), secondBibleCode, bookId, chapterId});

				remoteDatabase = AudioUtil.getDatabase(getActivity(), secondBibleCode);

				buildBilingualVerse(localDatabase, remoteDatabase, bookId, chapterId, builder, firstBibleCode, secondBibleCode, bookmarkList, noteList);

			} catch (Exception e) {
				Log.e("jalbeza", title + ":" + e.getMessage(), e);
			} finally {
				localDatabase.close();
				if (remoteDatabase != null) {
					remoteDatabase.close();
				}
			}

		}

		StringBuilder commentBuilder = new StringBuilder();

		for(int i = 0; first_comments != null && i< first_comments.size(); i++) {

			CommentInfo comment = (CommentInfo)first_comments.get(i);
			// Each comment paragraph is keyed by an m attribute of the form bibleCode_marker.
			commentBuilder.append("<p m='" + firstBibleCode + "_" + comment.marker + "'>" + comment.content + "</p>");
		}

		for (int i = 0; second_comments != null && i< second_comments.size(); i++) {
			CommentInfo comment = (CommentInfo)second_comments.get(i);
			commentBuilder.append("<p m='" + secondBibleCode + "_" + comment.marker + "'>" + comment.content + "</p>");
		}

		content = content.replace("#content#",builder.toString()).replace("#contentfontsize#","1.2em").replace("#comment#", commentBuilder.toString());

		String webviewDirectionSymbol = "";
		// The IS_RTL config value adds right-to-left and Arabic language attributes to the page
		// through #dir#; otherwise #dir# is replaced with nothing.
		if(Util.getBoolConfigValue("IS_RTL")) {
			webviewDirectionSymbol = "lang=\"ar\" xml:lang=\"ar\" dir=\"rtl\"";
		}
		content = content.replace("#dir#", webviewDirectionSymbol);
		// The asset base URL lets relative links in the template resolve against the html folder
		// in assets.
		verseWebView.loadDataWithBaseURL("file:///android_asset/html/",content, "text/html", "UTF-8", null);

        SharedPreferences settingsFile =getActivity().getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
        
        SharedPreferences.Editor edit = settingsFile.edit();
        edit.putInt("book", bookId);
        edit.putInt("chapter", chapterId);
        // commit writes synchronously; onActivityCreated reopens this book and chapter on the next
        // launch.
        edit.commit();

        updateToolbarTitle(bookId);
        updateDownloadButton();
		
	}
	
	/**
	 * Queries up to three verse cursors and interleaves them one verse per language per round, so
	 * the page runs first 1, second 1, third 1, first 2, and so on. Heading rows are held back and
	 * written just before the next verse of their own language.
	 */
	void buildBilingualVerse(SQLiteDatabase localDatabase,
			SQLiteDatabase remoteDatabase, Integer bookId,
			Integer chapterId, StringBuilder builder, String firstBibleCode, String secondBibleCode,
			List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> noteList) {

		SharedPreferences settingsFile =getActivity().getSharedPreferences("BIBLE",Context.MODE_PRIVATE);

        boolean isShowNative = settingsFile.getBoolean("show_local",true);

        boolean isShowEnglish = settingsFile.getBoolean("show_english",true);

        // A table name from AudioUtil takes precedence; otherwise the english_version preference,
        // default "verse_kjv", is used directly as the table name.
        String englishTableName = (String) Util.invokeStaticMethod("getSecondTableName", AudioUtil.class ,
                new Class[] {Context.class}, new Object[] {getActivity()});

		if (englishTableName == null) {
			englishTableName = settingsFile.getString("english_version", "verse_kjv");
		}

		String thirdTableName = (String) Util.invokeStaticMethod("getThirdTableName", AudioUtil.class ,
				new Class[] {Context.class}, new Object[] {getActivity()});

        Cursor cursor1 = null,cursor2 = null, cursor3 = null;

		Map<Integer, Float[]> firstAudioTimeMap = null;

		if(isShowNative){

			firstAudioTimeMap = (Map<Integer, Float[]>) Util.invokeStaticMethod("getFirstAudioTimeMap", AudioUtil.class,
					new Class[]{Context.class, Integer.class, Integer.class},
					new Object[]{getActivity(), bookId, chapterId});
			// first: need to use book and chapter to limit the search area
			String localOrderBy = (String) Util.getBuildConfigValue("LOCAL_ORDER_BY");
			if (localOrderBy == null) {
				localOrderBy = "verse_id";
			}

			Object  contentName = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class,
					new Class[] { Context.class, String.class },
					new Object[]{getActivity(), "verse_cn"});
			String displayContentName = "content";
			if (contentName != null) {
				displayContentName = contentName.toString();
			}

			String firstTable = (String) Util.invokeStaticMethod("getFirstTableName", AudioUtil.class,
					new Class[] { Context.class }, new Object[]{getActivity()});
			if(firstTable == null) {
				firstTable = "verse_cn";
			}

			// The first table is read from localDatabase; the second and third tables are read
			// from remoteDatabase.
			cursor1 = localDatabase.rawQuery("select verse_id,"+displayContentName+" from " + firstTable
							+ " where book_id= " + bookId + " and chapter_id = "
							+ chapterId + " order by " + localOrderBy,
					null);
		}

		Map<Integer, Float[]> secondAudioTimeMap = null;

		if(isShowEnglish){
			secondAudioTimeMap = (Map<Integer, Float[]>) Util.invokeStaticMethod( "getSecondAudioTimeMap", AudioUtil.class,
					new Class[]{Context.class, Integer.class, Integer.class},
					new Object[]{getActivity(), bookId, chapterId});
			cursor2 = remoteDatabase.rawQuery("select verse_id,content from "
					+ englishTableName + " where book_id= " + bookId
					+ " and chapter_id = " + chapterId + " order by verse_id",
					null);
		}

		if (thirdTableName != null) {
			cursor3 = remoteDatabase.rawQuery("select verse_id,content from "
					+ thirdTableName + " where book_id= " + bookId
					+ " and chapter_id = " + chapterId + " order by verse_id",
					null);
		}

		// each round takes one verse from every cursor, until no cursor has rows left
		boolean hasMore;
		// hasMore becomes true whenever any cursor moves, so the loop ends only after a round in
		// which every cursor was already exhausted.
		do {

			hasMore = false;

			StringBuilder titleBuilder = new StringBuilder();

			if(isShowNative){
				// buildVerse returns false for heading rows, so this loop keeps reading until it
				// writes one verse or the cursor runs out.
				while (cursor1.moveToNext()) {
					hasMore = true;
					if (buildVerse(cursor1, chapterId, "First", 0, firstAudioTimeMap, audioTimeList, firstBibleCode, bookmarkList, noteList, builder, titleBuilder)) {
						break;
					}
				}
			}

			// A fresh builder per language keeps one language's pending headings from appearing in
			// front of another language's verse.
			titleBuilder = new StringBuilder();

			if (isShowEnglish) {
				while (cursor2.moveToNext()) {
					hasMore = true;
					if (buildVerse(cursor2, chapterId, "Second", 1, secondAudioTimeMap,
							audioTimeSecondList, secondBibleCode, bookmarkList, noteList, builder, titleBuilder)) {
						break;
					}
				}
			}

			titleBuilder = new StringBuilder();

			if (thirdTableName != null) {

				while (cursor3.moveToNext()) {
					hasMore = true;
					// Bible code index 2 selects the third translation.
					String thirdBibleCode = AudioUtil.getBibleCode(getActivity(), 2);
					// Passing a null timing map means third-language verses get no sync class and
					// no timing entries.
					if (buildVerse(cursor3, chapterId, "Third", 2, null,
							audioTimeThirdList, thirdBibleCode, bookmarkList, noteList, builder, titleBuilder)) {
						break;
					}
				}
			}

		} while (hasMore);

		// Closes only the cursors that were opened, following the same conditions as the queries.
		if(isShowNative){
			cursor1.close();
		}

		if(isShowEnglish){
			cursor2.close();
		}

		if (thirdTableName != null) {
			cursor3.close();		
		}
		
	}

	/**
	 * Reads one row (column 0 verse id, column 1 text). A row with verse id above zero is written
	 * as a paragraph and returns true; any other row is queued as a heading and returns false.
	 * Text may first be rewritten by AudioUtil's convertVerseFirst, convertVerseSecond or
	 * convertVerseThird, picked by verseLang.
	 */
	boolean buildVerse(Cursor cursor, int chapterId,
			String verseLang, int langId, Map<Integer, Float[]> audioTimeMap, List<TimingInfo> audioList, String bibleCode,List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> noteList, StringBuilder builder, StringBuilder titleBuilder) {
		
		int verseId = cursor.getInt(0);
		String verseText = cursor.getString(1);

		Object vtObj = Util.invokeStaticMethod("convertVerse"+verseLang, AudioUtil.class,
				new Class[]{Context.class, String.class},
				new Object[]{getActivity(), verseText});

		if (vtObj != null) {
			verseText = (String)vtObj;
		}

		if (verseId > 0) {

			// With a timing map, every verse adds exactly one entry in render order, including a 0
			// to 0 entry when the map has no timing for it. processAudioProgress scans these
			// entries in that order.
			if (audioTimeMap != null) {

				Float[] verseTime = audioTimeMap.get(verseId);

				float startTime, endTime;
				startTime = 0.0f; endTime = 0.0f;

				if (verseTime != null) {
					startTime = verseTime[0];
					endTime = verseTime[1];
				}
				audioList.add(new TimingInfo(verseId, startTime, endTime));
			}

            String verseColor="";

            d_2 model=new d_2(langId, verseId, bibleCode);

			List<String> classList = new ArrayList<>();

			for (int index = 0; index < bookmarkList.size(); index++) {
				BookmarksActivity.BookmarkInfo bi = bookmarkList.get(index);
				// Matching on bible code as well as verse id keeps a bookmark on one translation
				// from marking the same verse in the other.
				if (bi.verseId == verseId && bi.bibleCode.equals(bibleCode)) {
					classList.add("bookmark");
					break;
				}
			}

			for (int index = 0; index < noteList.size(); index ++) {
				NotesActivity.NoteInfo ni = noteList.get(index);
				if (ni.verseId == verseId && ni.bibleCode.equals(bibleCode)) {
					classList.add("underline");
					model.h = ni.content;
					break;
				}
			}

			if(audioTimeMap != null) {
				classList.add("sync");
			}

			// Verses other than the first language also get their language as a class. A
			// second-language verse with a note and timing gets class='underline sync second'.
			if (!verseLang.equalsIgnoreCase("first")) {
				classList.add(verseLang.toLowerCase());
			}

			if (!classList.isEmpty()) {
				verseColor= " class='" + TextUtils.join(" ", classList) + "'";
			}

			// pending titles are written out before the verse
			titleBuilder.append("<p" + verseColor + " bc='" + bibleCode + "'><span>"+ chapterId + ":" + verseId + "</span>&nbsp;");

			titleBuilder.append(verseText);
			titleBuilder.append("</p>");
			builder.append(titleBuilder.toString());

            model.g = verseText;
			// Added in the same order as paragraphs are appended, which keeps page positions and
			// verseList positions aligned.
			verseList.add(model);
			return true;

		} else {

			// title
			titleBuilder.append("<h4>" + verseText + "</h4>");
			return false;
		}
	}
	
	/**
	 * Single-language alternative to buildBilingualVerse. Headings come from in-table rows and
	 * from AudioUtil's getChapterTitleArray, and verses get the sync class when timing exists or
	 * the audio_type preference is text-to-speech. Bookmarks and notes are matched by verse id
	 * alone.
	 */
	void buildSingleVerse(SQLiteDatabase localDatabase, Integer bookId,
			Integer chapterId, StringBuilder builder, String bibleCode,List<BookmarksActivity.BookmarkInfo> bookmarkList, List<NotesActivity.NoteInfo> noteList) {

		List titleArray = (List) Util.invokeStaticMethod("getChapterTitleArray", AudioUtil.class,
				new Class[]{Context.class, SQLiteDatabase.class, Integer.class, Integer.class},
				new Object[]{getActivity(), localDatabase, bookId, chapterId});

        Map<Integer, Float[]> audioTimeMap = (Map<Integer, Float[]>) Util.invokeStaticMethod("getAudioTimeList", AudioUtil.class,
                new Class[] {Context.class, Integer.class, Integer.class},
                new Object[]{getActivity(), bookId, chapterId});
		SharedPreferences settingsFile =getActivity().getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
		int audioType=settingsFile.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);

		String verseTable = (String) Util.invokeStaticMethod("getFirstTableName", AudioUtil.class ,
				new Class[] {Context.class}, new Object[] {getActivity()});

		if (verseTable == null) {
			verseTable = "verse_cn";
		}

		String labelColumn  = "";
		String verseLabel = (String) Util.invokeStaticMethod("getVerseLabel", AudioUtil.class ,
				new Class[] {Context.class}, new Object[] {getActivity()});

		if (verseLabel != null) {
			// With a label column, the span shows that column's value instead of the plain verse
			// number.
			labelColumn = "," + verseLabel;
		}

		Object contentName = Util.invokeStaticMethod("getContentColumnName", AudioUtil.class,
				new Class[] { Context.class, String.class },
				new Object[]{getActivity(), "verse_cn"});
		String displayContentName = "content";
		if (contentName != null) {
			displayContentName = contentName.toString();
		}

		Cursor cursor = localDatabase.rawQuery("select verse_id,"+displayContentName+" content " + labelColumn + " from "
						+ verseTable + " where book_id= " + bookId + " and chapter_id = "
						+ chapterId + " order by rowid",
				null);

		StringBuilder titleBuilder = new StringBuilder();
		
		int itemCount = 0;
		while(cursor.moveToNext()) {

			int verseId = cursor.getInt(cursor.getColumnIndex("verse_id"));
			
			// Title entries are used in order, and each row checks only the next unused one. An
			// entry {4, text} is written before verse 5, since its first element plus one must
			// equal the verse id.
			if (titleArray != null && itemCount <= titleArray.size() - 1) {
				Object[] titleElement = (Object[])titleArray.get(itemCount);
				if (((Integer)titleElement[0] + 1) == verseId) {
					titleBuilder.append("<h4>"+(String)titleElement[1]+"</h4>");
					itemCount ++;
				}
			}
			
			String text = cursor.getString(cursor.getColumnIndex("content"));

			if (verseId > 0) {

				String verseText = "";
				if (verseLabel != null) {
					verseText = cursor.getString(cursor.getColumnIndex(verseLabel));
				} else {
					verseText = "" + verseId;
				}

				verseText = "<span>" + (chapterId) + ":" + verseText + "</span>&nbsp;";

                String verseColor="";

                d_2 model = new d_2(0, verseId, bibleCode);

				List<String> classList = new ArrayList<>();

				for (int index = 0; index < bookmarkList.size(); index ++) {
					if (bookmarkList.get(index).verseId == verseId) {
						classList.add("bookmark");
						break;
					}
				}

				for (int index = 0; index < noteList.size(); index ++) {
					NotesActivity.NoteInfo noteInfo = noteList.get(index);
					if (noteInfo.verseId == verseId) {
						classList.add("underline");
						model.h = noteInfo.content;
						break;
					}
				}

				if(audioTimeMap != null || audioType == BibleConfig.AUDIO_TYPE_TTS){
					classList.add("sync");
				}

				if (!classList.isEmpty()) {
					verseColor = " class='" + TextUtils.join(" ", classList) + "'";
				}

				String oneVerse = titleBuilder.toString() + "<p" + verseColor + " bc='" + bibleCode + "'>" + verseText + text + "</p>";

				// Cleared after being written so headings are not repeated before the next verse.
				titleBuilder.setLength(0);
				builder.append(oneVerse);

                model.g = text;
				verseList.add(model);

				// Each verse gets one timing entry in render order, 0 to 0 when the map has no
				// timing for it.
				if (audioTimeMap != null) {
					Float[] verseTime = audioTimeMap.get(verseId);
					float startTime, endTime;
					startTime = 0.0f; endTime = 0.0f;
					if (verseTime != null) {
						startTime = verseTime[0];
						endTime = verseTime[1];
					}

					audioTimeList.add(new TimingInfo(verseId, startTime, endTime));
				}

			} else {

                // Heading rows have a verse id of zero or less and wait in titleBuilder for the
                // next verse.
                titleBuilder.append("<h4>" + text + "</h4>");
			}
		}

		cursor.close();		
	}
	
	@JavascriptInterface
	public void clickShare(String strIndex) {
		
		int position=Integer.parseInt(strIndex);

		d_2 verse=verseList.get(position);
		String bookName=null;
		// A zero e field takes the book name from getBookNameArray; any other value uses
		// AudioUtil's getSecondBookNameArray when that returns non-null.
		if(verse.e==0) {
            bookName = AudioUtil.getBookNameArray(getActivity())[bookId - 1];
        } else {
			Object sba = Util.invokeStaticMethod("getSecondBookNameArray", AudioUtil.class,
					new Class[]{Context.class},
					new Object[]{getActivity()});
			if (sba != null) {
				bookName = ((String[])sba)[bookId - 1];
			}

        }
		String verseText=verseList.get(position).g;
		// Removes HTML tags, so "<b>In</b> the" becomes "In the".
		verseText=verseText.replaceAll("<[^>]+>", "");
		
		String title=bookName + " " + chapterId + ":" + verse.d;
		String text=title + " " + "\n" + verseText;
		
		Intent sendIntent = new Intent();  
		sendIntent.setAction(Intent.ACTION_SEND);  
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);  
		sendIntent.setType("text/plain");  
		startActivity(Intent.createChooser(sendIntent, "Share verse:"+title));
	}

    @JavascriptInterface
    public void clickPlay(String strIndex) {
		int position=Integer.parseInt(strIndex);

		AudioPlayer audioManager = AudioPlayer.e();

		// Both values are unboxed to int for the comparison with this fragment's chapter.
		int currentBookId = AudioPlayer.l.get("bookId");
		int currentChapterId = AudioPlayer.l.get("chapterId");

		if (currentBookId != bookId || currentChapterId != chapterId) {
			audioManager.stop();
		}

		if (audioManager.playerStatus == AudioPlayer.STATUS_PLAYING) {

			audioManager.pause();

		}

		d_2 verse=verseList.get(position);

		SharedPreferences settingsFile =getActivity().getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
		int audioType=settingsFile.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
		// In text-to-speech mode playback is requested by a broadcast; otherwise the panel tagged
		// with the verse's e field is told to play on the UI thread.
		if (audioType == BibleConfig.AUDIO_TYPE_TTS) {
			Intent intent = new Intent();
			intent.setAction("com.jalbeza.audio");
			intent.putExtra("status", "onClickSpeakPlay");
			getActivity().sendBroadcast(intent);

        } else {
			// called on the JavaScript bridge thread: the view and the player are the UI thread's
			getActivity().runOnUiThread(() -> {
				AudioView audioView = (AudioView)getView().findViewWithTag("audio_view_" + verse.e);
				// The panel is triggered only when the storage permission check succeeds and the
				// panel exists.
				if (Util.requestPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", 100) && audioView != null) {
					audioView.c();
				}
			});
		}
	}
	
	@JavascriptInterface
    public void clickEdit(String strIndex) {
		
		int position=Integer.parseInt(strIndex);
		this.lastNoteIndex = position;
        d_2 v=verseList.get(position);
		String bookName="";
		if(v.e==0) {
			bookName = AudioUtil.getBookNameArray(getActivity())[bookId - 1];
		} else {
			Object obj = Util.invokeStaticMethod("getSecondBookNameArray", AudioUtil.class,
					new Class[]{Context.class},
					new Object[]{getActivity()});
			if (obj != null) {
				bookName = ((String[])obj)[bookId - 1];
			}
		}

        String note= v.h;
        String bibleCode = AudioUtil.getBibleCode(getActivity(), v.e);
        NotesActivity.showEditNoteDialog(getActivity(), bookId, chapterId, v.d, bibleCode, bookName, note ==null?(bookName + " " + chapterId + ":" + v.d):note);
	}

	/**
	 * Called with the editor's result: it marks the note in the page through setNoteImage and
	 * stores the returned "content" extra on the same verseList entry clickEdit recorded.
	 */
	public void afterSaveNote(Intent data) {
		final WebView verseWebView = ((WebView)getActivity().findViewById(R.id.verse_web_view));
		Util.executeJavascript(verseWebView, "javascript:setNoteImage(" + this.lastNoteIndex + ")");
		d_2 model = verseList.get(this.lastNoteIndex);
		model.h = data.getStringExtra("content");
	}
	
	@JavascriptInterface
    public void clickBookmark(String strIndex, String checked) {

		int position = Integer.parseInt(strIndex);

		boolean flag = "true".equalsIgnoreCase(checked);

        d_2 v=verseList.get(position);

        String bibleCode = AudioUtil.getBibleCode(getActivity(), v.e);
        String bookName = null;

		if (v.e == 0) {
            bookName = AudioUtil.getBookNameArray(getActivity())[bookId - 1];
        } else {
			Object sba = Util.invokeStaticMethod("getSecondBookNameArray", AudioUtil.class,
					new Class[]{Context.class},
					new Object[]{getActivity()});
			if (sba != null) {
				bookName = ((String[])sba)[bookId - 1];
			}
		}

        String text=verseList.get(position).g;
        BookmarksActivity.bookmark(getActivity(), bookName, text, bookId, chapterId, v.d, bibleCode, flag);
	}
	
	/**
	 * Advances selectedIndex to the next verseList entry whose e field equals langId and returns
	 * its text prepared for speech. If none is left, it loads the next chapter and searches from
	 * the start; at the end of the book list it returns null.
	 */
	public String getCurrentSpeakVerse(int langId) {

		boolean hasValue = false;

		// The scan starts just after the last spoken verse; selectRow sets selectedIndex one below
		// the chosen position so that verse is spoken next.
		for (int index = selectedIndex + 1; index < verseList.size(); index ++) {
			d_2 verse =  verseList.get(index);
			if (verse.e == langId) {
				selectedIndex = index;
				hasValue = true;
				break;
			}
		}

		if (hasValue == false) {
			// Reset so the search after goNext starts at position 0. goNext re-renders through
			// selectChapter, which also resets it.
			selectedIndex = -1;
			if (goNext()) {
				for (int index = selectedIndex + 1; index < verseList.size(); index ++) {
					d_2 verse =  verseList.get(index);
					if (verse.e == langId) {
						selectedIndex = index;
						hasValue = true;
						break;
					}
				}
			}
		}

		if (hasValue) {

			// scrollToVerse expects a one-based position, so the zero-based selectedIndex is
			// shifted up by one.
			scrollToVerse(selectedIndex+1);
            d_2 verse =  verseList.get(selectedIndex);
            String text = verse.g;
            if (verse.d == 0) {
            	text = (langId == 0 ? firstBookName : secondBookName) + ". " + text;
			}

            // Traced: "<b>Lord</b> [a] said: 'go'" loses apostrophes, colons become spaces,
            // bracketed text becomes a space and tags are removed, giving "lord   said  go".
            text=text.replaceAll("'", "").replaceAll(":", " ").replaceAll("\\[[^\\]]+\\]", " ").replaceAll("<[^>]+>", "").toLowerCase();
			return text;

        } else {
			return null;
		}
		
	}
	
	/**
	 * Uses AudioUtil's chapter counts, not the fixed Protestant table used by
	 * getNextBookChapterId. Moving on re-renders through selectChapter; at the last chapter of the
	 * last book it shows a toast when attached and returns false.
	 */
	public boolean goNext() {

        int[] chapterCountArray= AudioUtil.getChapterCountArray(getActivity());
		int currentBookChapterCount=chapterCountArray[bookId-1];
		int bookCount= AudioUtil.getChapterCountArray(getActivity()).length;
		
        if(chapterId < currentBookChapterCount) {
        	chapterId++;
        	selectChapter(bookId, chapterId);
            return true;
        } else if(bookId < bookCount){
        	bookId++;
        	chapterId=1;
        	selectChapter(bookId, chapterId);
            return true;
        }else{

			if (getActivity() != null) {
				Toast.makeText(getActivity(), "No Next Chapter!",
						Toast.LENGTH_SHORT).show();
			}

            return false;
        }
		
	}
	
	/**
	 * From chapter 1 it moves to the last chapter of the previous book. At book 1, chapter 1 it
	 * shows a toast and returns false.
	 */
	public boolean goPrevious() {

        if(chapterId > 1) {
        	chapterId--;
        	selectChapter(bookId, chapterId);
            return true;

        } else if(bookId != 1) {
            bookId--;
			int[] chapterCountArray = AudioUtil.getChapterCountArray(getActivity());
			chapterId=chapterCountArray[bookId-1];
			selectChapter(bookId, chapterId);
            return true;

        } else {
            Toast.makeText(getActivity(), "No Previous Chapter!",
				Toast.LENGTH_SHORT).show();
			return false;
        }
		
	}
	
	@JavascriptInterface
    public void onSwipeRight() {
        new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goNext();
                    }
                });  
            }
        }.start();
	}
	
	@JavascriptInterface
    public void onSwipeLeft() {
        new Thread() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goPrevious();
                    }
                });  
            }
        }.start();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the layout's root layout params are not applied by a
		// container.
		View view=inflater.inflate(R.layout.verse, null);
		
		// The tiled default background is applied only from API 16, where View.setBackground
		// exists; older platforms keep the layout's background.
		if(Build.VERSION.SDK_INT >= 16){
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background1);
	        BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
	        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			
			view.setBackground(bd);
		}
		
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		WebView verseWebView=(WebView)getActivity().findViewById(R.id.verse_web_view);

		// Both shouldOverrideUrlLoading overloads return true, so the page never navigates away;
		// the String overload serves older platforms.
		verseWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				super.onPageFinished(view, url);

				if (needToScrollVerseId > 0) {
					int savedVerseId = needToScrollVerseId;
					needToScrollVerseId = 0;
					scrollToVerse(savedVerseId);
					// selectRow takes a zero-based position, while needToScrollVerseId is
					// one-based.
					selectRow(savedVerseId - 1);
				}
				
			}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });
		
		SharedPreferences settingsFile =getActivity().getSharedPreferences("BIBLE",Context.MODE_PRIVATE);
		

		// Reopens the chapter saved by selectChapter, or book 1, chapter 1 on first launch.
		bookId =settingsFile.getInt("book",1);
		chapterId=settingsFile.getInt("chapter",1);
        selectChapter(bookId, chapterId);
		
	}
	
	/**
	 * Takes a one-based verseList position and passes it zero-based to the page's scrollToRow, so
	 * 1 becomes scrollToRow(0).
	 */
	public void scrollToVerse(int verseId) {
		WebView webView = (WebView)getActivity().findViewById(R.id.verse_web_view);
		verseId = verseId - 1;
		Util.executeJavascript(webView, "javascript:scrollToRow(" + verseId + ")");
	}

	/**
	 * Returns the one-based position of the first entry whose f field equals primaryTextId and
	 * whose verse id matches, or 0 when there is none.
	 */
	public int getIndexByVerse(String primaryTextId, int verseId) {
		int index = 0;
		for (int i = 0; i < verseList.size(); i ++) {
			d_2 m = verseList.get(i);
			if (primaryTextId.equals(m.f) && verseId == m.d) {
				index = i + 1;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Same as the String overload but matches the e field against langId; 0 still means not found,
	 * and 1 is the first entry.
	 */
	public int getIndexByVerse(int langId, int verseId) {
		int index = 0;

		for(int i=0; i < verseList.size(); i++)
		{
			d_2 m = verseList.get(i);
			if(langId == m.e && verseId == m.d)
			{
				index = i + 1;
				break;
			}
		}

		return index;
	}

	/**
	 * One entry per rendered verse paragraph, in page order; positions sent by the page index into
	 * this list.
	 */
	List<d_2> verseList = new ArrayList<>();

	/**
	 * Timings for first-language verses in seconds, in render order; filled only when a timing map
	 * was found.
	 */
	List<TimingInfo> audioTimeList = new ArrayList<>();

	List<TimingInfo> audioTimeSecondList = new ArrayList<>();

	List<TimingInfo> audioTimeThirdList = new ArrayList<>();

	/**
	 * Book names used to prefix spoken text in getCurrentSpeakVerse.
	 */
	String firstBookName, secondBookName;

	/**
	 * position is the playback position in milliseconds. A langId of 0 uses the first-language
	 * timings; any other value uses the second-language ones. The page scrolls only when the
	 * matching verse differs from the one scrolled to last.
	 */
	public void processAudioProgress(int position, int langId) {

        List<TimingInfo> audioList;
        int lastIndex;
        if (langId == 0) {

			audioList = audioTimeList;
			lastIndex = lastAudioIndex;

        } else {

			audioList = audioTimeSecondList;
			lastIndex = lastAudioSecondIndex;

        }
		
		if(audioList.size() == 0) return;
		
		int currentIndex = -1;

		for (int i = 0; i < audioList.size(); i ++) {

			TimingInfo audioTime = audioList.get(i);
			float startTime, endTime;
			startTime = audioTime.start;
			endTime = audioTime.end;

			// An end before the start is treated as open-ended by allowing 999 seconds after the
			// start.
			if (endTime < startTime) {
				endTime = startTime + 999.0f;
			}
			// Times are in seconds and position in milliseconds: an entry from 12.5 to 20.0
			// matches positions 12500 through 19999.
			if (position >= startTime*1000 && position < endTime*1000) {
				currentIndex = audioTime.verseId;
				break;
			}
		}
		
		// No timing entry covers this position, e.g. during silence before the first verse.
		if (currentIndex < 0) {
			return;
		}

		// Skips the scroll when progress updates keep landing on the same verse.
		if (currentIndex == lastIndex) {
			return;
		}

		int listIndex = -1;

		for (int i = 0; i < verseList.size(); i ++) {
			d_2 verse = verseList.get(i);
			if (verse.e == langId && verse.d == currentIndex) {
				// One-based, because scrollToVerse expects one-based positions.
				listIndex = i + 1;
				break;
			}
		}
		
		if (listIndex >= 0 && listIndex <= verseList.size()) {
			scrollToVerse(listIndex);
            if (langId == 0) {
                lastAudioIndex = currentIndex;
            } else {
                lastAudioSecondIndex = currentIndex;
            }
		}
		
	}
	/**
	 * Zero-based verseList position of the last spoken or selected verse; -1 means none, so the
	 * next search starts at 0.
	 */
	int selectedIndex = -1;
	
	@JavascriptInterface
	public void selectRow(int position) {
        Log.e("jalbeza", "select row:" + position);
        if (position < 0 || position > verseList.size() - 1) {
			return;
		}

        // One below the position, so getCurrentSpeakVerse's search, which starts at selectedIndex
        // + 1, lands on this verse first.
        selectedIndex = position - 1;
        d_2 verse =  verseList.get(position);
        AudioView audioView = (AudioView)getView().findViewWithTag("audio_view_" + verse.e);

        List<TimingInfo> audioList;

        if (verse.e == 0) {
            audioList = audioTimeList;
            // Recording the verse id here keeps processAudioProgress from scrolling again when
            // playback reaches this verse.
            lastAudioIndex = verse.d;
        } else {
            audioList = audioTimeSecondList;
            lastAudioSecondIndex = verse.d;
        }


        if (verse.d > audioList.size()) {
            return;
        }
        
		// a third-language verse has no audio view
		if(audioList.size() > 0 && audioView != null) {

			for (int time_index = 0; time_index < audioList.size(); time_index ++) {
				TimingInfo audioTime = audioList.get(time_index);
				if(audioTime.verseId == verse.d) {
                    // Seconds to milliseconds: a start of 12.5 gives 12500.
                    audioView.verseStartPlayTime = (int) (audioTime.start * 1000.0);
                    break;
				}
			}
		}
		
	}
}
