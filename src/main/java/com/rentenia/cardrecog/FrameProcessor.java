package com.rentenia.cardrecog;

/**
 * Posted once per accepted preview frame. It runs recognition, updates the tally and overlay, then
 * returns the frame buffer to the camera.
 */
final class FrameProcessor implements Runnable 
{

    final CamaraPreview preview;

    FrameProcessor(final CamaraPreview preview)
    {
        this.preview = preview;
    }

    @Override
    public final void run()
    {
        // Returns before marking processing, so later frames may be posted again; the buffer goes
        // back to the camera first.
        if (preview.preferences == null) { preview.camera.addCallbackBuffer(preview.frameData); return; }
        // While true, PreviewFrameHandler hands new frames straight back to the camera instead of
        // posting this runnable.
        preview.processing = true;
        
        // Settings are stored as strings and parsed on every frame, so a change takes effect on
        // the next frame.
        int smoothing = Integer.parseInt(preview.preferences.getString("smoothing", "3"));
        int history = Integer.parseInt(preview.preferences.getString("history", "3"));
        int historyaccum = Integer.parseInt(preview.preferences.getString("historyaccum", "1"));
        int erodedilatevalue = Integer.parseInt(preview.preferences.getString("erodedilatevalue", "1"));
        boolean filterimage = preview.preferences.getBoolean("filterimage", true);
        boolean templateverify =  preview.preferences.getBoolean("templateverify", true);
        boolean sizeverify =  preview.preferences.getBoolean("sizeverify", true);

        boolean single_mode, multi_mode, preflop_mode, raw_mode; 
        // 1 single, 2 multi, 3 preflop, 4 raw. Any other value leaves all four false, and that
        // case is handled as its own mode below.
        int process_mode = Integer.parseInt(preview.preferences.getString(
        		"processmode", "4"));
		if (process_mode == 1)
			single_mode = true;
		else
			single_mode = false;
		if (process_mode == 2)
			multi_mode = true;
		else
			multi_mode = false;
		if (process_mode == 3)
			preflop_mode = true;
		else
			preflop_mode = false;
		if (process_mode == 4)
			raw_mode = true;
		else
			raw_mode = false;

        boolean cannyedges = preview.preferences.getBoolean("cannyedges", false);
        boolean showcardcount = preview.preferences.getBoolean("showcardcount", false);
        boolean removemultidups = preview.preferences.getBoolean("removemultidups", true);
        preview.overlay.setShowCount(showcardcount);
        boolean supressred = preview.preferences.getBoolean("supressred", true);
        int cardcountype = Integer.parseInt(preview.preferences.getString("cardcountype", "0"));
        int cedges = cannyedges ? 1 : 0;
        int sred = supressred ? 1 : 0;
        
        int single_recog_max = Integer.parseInt(preview.preferences.getString("singlerecogmax", "2"));
        int multi_recog_max = Integer.parseInt(preview.preferences.getString("multirecogmax", "4"));
    	// Integer division: the defaults 2 and 4 give 3, while 2 and 5 would also give 3.
    	int preflop_recog_max = (single_recog_max + multi_recog_max)/2;
    	int non_card_match = Integer.parseInt(preview.preferences.getString("nonrecogmax", "3"));
        
    	int dbl = 0;
    	if (preview.doubleRecog)
    	{
    		dbl = 1;
    		// The configuration is read before FindCard whenever double recognition is on.
    		preview.readConf();
    	}
    	
    	preview.recogResult = preview.FindCard(preview.frameWidth, preview.frameHeight, smoothing, history, historyaccum, cedges, erodedilatevalue, 
    			filterimage ? 1 : 0, templateverify ? 1 : 0, sizeverify ? 1 : 0, sred, dbl, preview.frameData);

        // true when the recognized string is to be tallied and shown
        boolean haveRecog = true;
        // Decides whether this result is accepted. Raw and the no-flag mode accept any non-empty
        // string, and single and multi need isRepeated. Preflop needs convertPreflop to return
        // non-null, which also replaces recogResult.
        if (raw_mode && preview.recogResult.length() != 0)
        	;
        else if ((single_mode || multi_mode) && preview.isRepeated(preview.recogResult))
        	;//skip multi recog dup removal and have half size recog string below
        else if (!single_mode && !multi_mode && !preflop_mode && !raw_mode && preview.recogResult.length() != 0)
        	;//do nothing
        else if (!single_mode && !multi_mode && !raw_mode && preflop_mode && (preview.recogResult = preview.convertPreflop(preview.recogResult)) != null)
        	;//do nothing
        else
        {
        	haveRecog = false;
        	// Raw mode clears on the first miss. Other modes clear when the miss counter equals
        	// non_card_match (default 3). Only an accepted result resets the counter to 0.
        	if (raw_mode || ++preview.noRecogCount == non_card_match) //try to recog several times before clearing
        	{
        		// The tally holds at most 10 distinct strings.
        		for (int x = 0; x < 10; x++) //clear buffer of recognition
        		{
        			preview.tallyStrings[x] = null;
        			preview.tallyCounts[x] = 0;
        			preview.tallySize = 0;
        			preview.matchFound = false;
        		}
        		if (!multi_mode && !preflop_mode) //hide card name text if done with multi or preflop mode 
        			preview.overlay.setRecognitionState(false, false);
        	}
        }
        if (haveRecog)
        {
        	if ((!single_mode && !multi_mode && !preflop_mode && !raw_mode) && removemultidups)
        	{
        		preview.recogResult = preview.removeDuplicates(preview.recogResult);
        	}
        	// Keeps the first half of a repeated string, e.g. "AhAh" gives "Ah".
        	if (single_mode || multi_mode)
        		preview.recogResult = preview.recogResult.substring(0, preview.recogResult.length()/2); //dups are probably in one string, get back unique

        	// Raw mode shows each result at once, with no tallying.
        	if (raw_mode)
        	{
        		CardOverlay.setTopText(preview.recogResult);
        		preview.overlay.setRecognitionState(true, false);
        	}
        	else if (!preview.matchFound)
        	{
        		// Once matchFound is set, new results are ignored until misses clear the tally.
        		preview.noRecogCount = 0; //got a recog, clear non recog counter
        		int sindex;
        		for (sindex = 0; sindex < preview.tallySize; sindex++) //loop thru the tally strings
        		{
        			if (preview.tallyStrings[sindex] == null) continue;
        			if (preview.recogResult.equals(preview.tallyStrings[sindex]) == false) continue;
        			preview.tallyCounts[sindex]++; //current string matches tally string? increment the tally value
        			break; //current string is now tallied, stop looking
        		}
        		// An eleventh distinct string is dropped.
        		if (sindex == preview.tallySize && preview.tallySize < 10) //if current string not match prev strings and prev strings left to fill
        		{
        			preview.tallyStrings[preview.tallySize] = preview.recogResult; //add current string
        			preview.tallyCounts[preview.tallySize] = 1; //and set tally
        			preview.tallySize++; //set count of how many tally strings to parse
        		}
        		// A tie for the highest count makes secondval equal maxval. For example, counts 2
        		// and 2 give maxval 2 and secondval 2, so nothing is announced until one string
        		// pulls ahead.
        		int maxval = 0;
        		int secondval = 0;
        		int highindex = 0;
        		for (int j = 0; j < preview.tallySize; j++)  //now set maxval to highest tally, update highindex with that tally index
        		{
        			if (preview.tallyCounts[j] > maxval)
        			{
        				secondval = maxval; //now have 2nd to max
        				maxval = preview.tallyCounts[j];
        				highindex = j;
        			}
        			else if (preview.tallyCounts[j] > secondval)
        				secondval = preview.tallyCounts[j]; //now have 2nd to max
        		}

        		// The thresholds are multi_recog_max (default 4) for the no-flag mode, the preflop
        		// average (3) for preflop, and single_recog_max (2) for single and multi. && binds
        		// tighter than ||.
        		if (!single_mode && !multi_mode && !preflop_mode && maxval >= multi_recog_max && maxval > secondval || 
        				!single_mode && !multi_mode && preflop_mode && maxval >= preflop_recog_max && maxval > secondval || 
        				(single_mode || multi_mode) && maxval >= single_recog_max && maxval > secondval) 
        		{
        			preview.announceResult(preview.tallyStrings[highindex]);
        			preview.storeResult(preview.tallyStrings[highindex]);
        			preview.matchFound = true;

        			CardOverlay.setCountText(null);
        			// The count line is shown only in single or no-flag mode with showcardcount
        			// on.
        			if ((!single_mode && (multi_mode || preflop_mode)) || !showcardcount) {
        				if (!multi_mode)
        					CardOverlay.setTopText(preview.tallyStrings[highindex]);
        				else if (multi_mode) { //must be multi cards and not showing count
        					// Toggles cards in the shared string. "Ah" then "Ks" gives "AhKs", and
        					// a second "Ah" gives "Ks".
        					if (CamaraPreview.multiCards == null) CamaraPreview.multiCards = preview.tallyStrings[highindex]; //first one
        					else if (CamaraPreview.multiCards.contains(preview.tallyStrings[highindex])) //clear if pressed multiple times
        						CamaraPreview.multiCards = CamaraPreview.multiCards.replace(preview.tallyStrings[highindex], ""); // blank
        					else //otherwise append to cards
        						CamaraPreview.multiCards += preview.tallyStrings[highindex];
        					CardOverlay.setTopText(CamaraPreview.multiCards);
        				}
        			}
        			else { //showing count
        				CardOverlay.setCountText("Count is " + preview.cardCounts[cardcountype]);
        				CardOverlay.setTopText(preview.tallyStrings[highindex]);
        			}
        			if (preflop_mode) {
        				preview.overlay.setRecognitionState(true, true);
        				// Columns 0 to 8 of the chosen row are shown as player counts 2 to 10.
        				int handIndex = preview.preflopIndex(preview.tallyStrings[highindex]);

        				String l1 = "2:" + preview.preflopPercents[handIndex][0] + "% 3:" + preview.preflopPercents[handIndex][1] + "% 4:" + preview.preflopPercents[handIndex][2] + "%";	
        				CardOverlay.setPercentLine1(l1);
        				String l2 = "5:" + preview.preflopPercents[handIndex][3] + "% 6:" + preview.preflopPercents[handIndex][4] + "% 7:" + preview.preflopPercents[handIndex][5] + "%";	
        				CardOverlay.setPercentLine2(l2);
        				String l3 = "8:" + preview.preflopPercents[handIndex][6] + "% 9:" + preview.preflopPercents[handIndex][7] + "% 10:" + preview.preflopPercents[handIndex][8] + "%";	
        				CardOverlay.setPercentLine3(l3);
        			} else		
        				preview.overlay.setRecognitionState(true, false);		

        		}
        	}
        }

        if (!CamaraPreview.skipTiming) {
        	preview.endTime = System.currentTimeMillis(); //stop timing
        	// Whole seconds only: 1999 ms counts as 1.
        	preview.elapsedSecs = (preview.endTime - preview.startTime) / 1000L;
        	preview.totalSecs = preview.totalSecs + preview.elapsedSecs;
        	preview.frameCount = preview.frameCount + 1;
        }
        // The buffer must go back to the camera, or frames stop arriving once the buffers run out.
        preview.camera.addCallbackBuffer(preview.frameData); //reuse buffer
        preview.processing = false;
    }


}
