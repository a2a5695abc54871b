import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] rgbData;
	private static int imageWidth;
	private static int imageHeight;
	private static int readPosition;
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] dataBuffer = new byte[88963];
	private static int dataLength;
	private static int outputLength;
	private static byte[] outputBuffer = new byte[88963];
	private static int bitBuffer;
	private static int bitCount;
	private static int frameCount = 0;
	private static int keyState = 0;
	private static int pressedKeys = 0;
	private static int scale = 1;
	private static boolean[] loadedFlags;
	private static int loadProgress;
	private static Font largeFont = Font.getFont(64, 0, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int currentMenu = -1;
	private static Graphics graphics = null;
	private static int screenWidth;
	private static int screenHeight;
	private static int offsetX;
	private static int currentTime;
	private static boolean paused;
	private static int offsetY;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static byte[] chunkHeader;
	private static byte[] saveData;
	private static byte lastKey;
	private static int[] valueStack = new int[20];
	private static boolean soundEnabled;
	private static boolean vibrationEnabled = false;
	private static boolean running;
	private static boolean repaintNeeded;
	private static boolean keyRepeat;
	private static boolean initialized;
	private static boolean exitLocked;
	private static int[] pageStack = new int[5];
	private static int maxEnemies;
	private static int animMode;
	private static boolean bossFlag;
	private static Sprite[] sprites;
	private static int spriteCount;
	private static int[] eventArgs;
	private static int rootNode;
	private static int focusNode;
	private static int animFrame;
	private static int menuNode;
	private static KeyBinding[] eventQueue;
	private static int eventCount;
	private static int hoverNode;
	private static int direction;
	private static int currentSlot;
	private static int level2;
	private static int comboCounter;
	private static int frameInLevel;
	private static boolean selectionPending;
	private static GameState gameState;
	private static int heldSlot;
	private static int cursorSlot;
	private static int hoverSlot;
	private static int lastHover;
	private static int actionTimer;
	private static boolean ajaxLock;
	private static boolean defaultFlag;
	private static int[] bgTiles;
	private static int[] entryTable;
	private static int deathTimer;

	private static int signum(int value) {
		return value == 0 ? 0 : value < 0 ? -1 : 1;
	}

	// Advances the sprite's motion state by one step (8.8 fixed point), then does the same for its children.
	private static void moveSprite(Sprite parent) {
		// Positions, speeds and pull points here are 8.8 fixed point: 256 is one pixel, so a value
		// of 640 is 2.5 pixels.
		if (parent.frameHeight != null) {
			int xPos = parent.frameHeight[0];
			int yPos = parent.frameHeight[1];
			int nodeSpeedX = parent.frameHeight[6];
			int nodeSpeedY = parent.frameHeight[7];
			int pivX = parent.frameHeight[4];
			int pivY = parent.frameHeight[5];
			int maxY = parent.frameHeight[9];
			int minY = parent.frameHeight[8];
			int maxX = parent.frameHeight[11];
			int minX = parent.frameHeight[10];
			int pX = parent.frameHeight[2];
			int pY = parent.frameHeight[3];
			int nodeForced_x = parent.frameHeight[28];
			int nodeForced_y = parent.frameHeight[29];
			int k1 = parent.frameHeight[12];
			int pivW0 = parent.frameHeight[13];
			int k3 = parent.frameHeight[14];
			int k2 = parent.frameHeight[15];
			int maxXDiv = parent.frameHeight[16];
			int maxYDiv = parent.frameHeight[17];
			int magDiv0 = parent.frameHeight[18];
			int pivWVal = parent.frameHeight[22];
			int pivHVal = parent.frameHeight[23];
			int smallDig = parent.frameHeight[27];
			int pullX = parent.frameHeight[30] << 8;
			int pullY = parent.frameHeight[31] << 8;
			boolean xPull = (parent.flags & 0x200) != 0;
			int xPull0 = 0;
			boolean yPull = (parent.flags & 0x100) != 0;
			int yPull0 = 0;
			int prev_x = xPos;
			int prev_y = yPos;
			int k2s = nodeSpeedX - pivX;
			int k3s = nodeSpeedY - pivY;

			int magDiv1 = computeYOverflow(parent, xPos);
			int magDiv2 = computeXOverflow(parent, yPos);
			if (!xPull) {
				magDiv2 = 0;
			}
			if (!yPull) {
				magDiv1 = 0;
			}
			int magDiv1s = xPos - pX;
			int magDiv2s = yPos - pY;
			long k2v = k2s * k1;
			long k3v = k3s * pivW0;
			long maxYDivs = magDiv2 * k2;
			long maxXDivs = magDiv1 * k3;
			int k4v1 = parent.frameHeight[21];
			if (k4v1 != 0) {
				int idxW = parent.frameHeight[26];
				int idxH = parent.frameHeight[25];
				long magDiv2s0 = magDiv1s - (long) (signum(magDiv1s) * maxXDiv);
				long magDiv1s0 = magDiv2s - (long) (signum(magDiv2s) * maxYDiv);
				long magDiv2s1 = signum(magDiv1s) * (magDiv2s0 * magDiv2s0 / maxXDiv) >> 1;
				long magDiv1s1 = signum(magDiv2s) * (magDiv1s0 * magDiv1s0 / maxYDiv) >> 1;
				int kx = 0;
				int ky = 0;
				// kx/ky bias the lookup by frameHeight[32]/[33] pixels toward the pull point at
				// [30]/[31]. That point is set by event 128/4096 in applyProperty.
				if (xPos - pullX > 0) {
					kx = -parent.frameHeight[32] << 8;
				}
				if (xPos - pullX < 0) {
					kx = parent.frameHeight[32] << 8;
				}
				if (yPos - pullY > 0) {
					ky = -parent.frameHeight[33] << 8;
				}
				if (yPos - pullY < 0) {
					ky = parent.frameHeight[33] << 8;
				}
				if (k4v1 == 1) {
					int off1 = (idxH << 8) - (int) magDiv2s1;
					int off2 = (idxW << 8) - (int) magDiv1s1;
					int cavity_height_grid = parent.frameHeight[24];
					int best_cavity_id = findNearestNode(parent.crc, (kx + off1) >> 8, (ky + off2) >> 8, cavity_height_grid);
					int best_cavity_id_alt = findNearestNode(parent.crc, (kx >> 8) + idxH, (ky >> 8) + idxW, cavity_height_grid);
					// The snap pull is used only when the biased position and the plain one
					// resolve to the same node. This keeps the sprite from jittering between two
					// neighbours.
					if (best_cavity_id != -1 && best_cavity_id_alt != -1 && best_cavity_id == best_cavity_id_alt) {
						Sprite cavityShap = sprites[findSpriteIndex(best_cavity_id)];
						// Event 65536 fires only when the snapped node changes. eventArgs[0]
						// carries the new node id.
						if (smallDig != best_cavity_id_alt) {
							setRegister(0, best_cavity_id);
							parent.frameHeight[27] = best_cavity_id;
							applyProperty(parent.crc, 65536);
							smallDig = best_cavity_id_alt;
						}
						if (parent.soundLoops == 0 || parent.soundLoops == 1) {
							int o_x_to = cavityShap.originX + (xPos >> 8);
							int o_y_to = cavityShap.originY + (yPos >> 8);
							// The bits of index 24 choose the anchor inside the node box:
							// 0x01/0x02 use the centre, 0x08/0x20 the far edge.
							if ((cavity_height_grid & 0x01) != 0) {
								o_x_to += cavityShap.boxWidth >> 1;
							}
							if ((cavity_height_grid & 0x08) != 0) {
								o_x_to += cavityShap.boxWidth;
							}
							if ((cavity_height_grid & 0x02) != 0) {
								o_y_to += cavityShap.boxHeight >> 1;
							}
							if ((cavity_height_grid & 0x20) != 0) {
								o_y_to += cavityShap.boxHeight;
							}
							yPull0 = (idxW - o_y_to) << 8;
							xPull0 = (idxH - o_x_to) << 8;
						}
					}
				}
				if (k4v1 == 2 || k4v1 == 3) {
					int cavity_height_grid = parent.frameHeight[24];
					if (k4v1 == 2) {
						int i_x1 = nearestMultiple(kx + xPos, cavity_height_grid);
						int i_x2 = nearestMultiple(kx + xPos, cavity_height_grid);
						if ((i_x1 >> 8) < maxY) {
							i_x1 = maxY << 8;
						}
						if ((i_x2 >> 8) < maxY) {
							i_x2 = maxY << 8;
						}
						if ((i_x1 >> 8) > minY) {
							i_x1 = minY << 8;
						}
						if ((i_x2 >> 8) > minY) {
							i_x2 = minY << 8;
						}
						if (smallDig != (i_x1 >> 8)) {
							setRegister(0, (i_x1 + (cavity_height_grid / 2)) / cavity_height_grid);
							applyProperty(parent.crc, 65536);
							smallDig = ((i_x1 + 128) >> 8);
						}
						if ((i_x1 == i_x2) && ((parent.soundLoops == 0) || (parent.soundLoops == 1))) {
							xPull0 = i_x1 - xPos;
						}
					}
					if (k4v1 == 3) {
						int i_y1 = nearestMultiple(ky + yPos + (int) magDiv1s1, cavity_height_grid);
						int i_y2 = nearestMultiple(ky + yPos, cavity_height_grid);
						if (i_y1 < maxX) {
							i_y1 = maxX << 8;
						}
						if (i_y2 < maxX) {
							i_y2 = maxX << 8;
						}
						if (i_y1 > minX) {
							i_y1 = minX << 8;
						}
						if (i_y2 > minX) {
							i_y2 = minX << 8;
						}
						if (smallDig != (i_y1 >> 8)) {
							setRegister(0, i_y1 / cavity_height_grid);
							applyProperty(parent.crc, 65536);
							smallDig = (i_y1 >> 8);
						}
						if ((i_y1 == i_y2) && ((parent.soundLoops == 0) || (parent.soundLoops == 1))) {
							yPull0 = i_y1 - yPos;
						}
					}
				}
			}
			int nodePullX = 0;
			int nodePullY = 0;
			// Index 28/29 holds a forced target, and Integer.MIN_VALUE means none. The target
			// clears once the gap is 0..255, but the pull still applies this step. With a target
			// of 1280 and x at 1100, the gap is 180 and it clears. A gap of -50 shifts to -1, so
			// it stays set.
			if (nodeForced_x != Integer.MIN_VALUE && (nodePullX = nodeForced_x - xPos) >> 8 == 0) {
				parent.frameHeight[28] = Integer.MIN_VALUE;
			}
			if (nodeForced_y != Integer.MIN_VALUE && (nodePullY = nodeForced_y - yPos) >> 8 == 0) {
				parent.frameHeight[29] = Integer.MIN_VALUE;
			}
			// A forced target overrides any snap pull on that axis.
			if (nodePullX != 0) {
				xPull0 = 0;
			}
			if (nodePullY != 0) {
				yPull0 = 0;
			}

			long niX = pivWVal * xPull0;
			long niY = pivHVal * yPull0;
			long niNX = pivWVal * nodePullX;
			long niNY = pivHVal * nodePullY;
			int maxYDivs2 = (int) ((k2v + maxXDivs + niX + niNX) >> 8);
			int maxXDivs2 = (int) ((k3v + maxYDivs + niY + niNY) >> 8);
			int speedMaxX = 35 * parent.frameHeight[19];
			int speedMaxY = 35 * parent.frameHeight[20];
			// Caps the step at 35 times the speed limit. A limit of 4 gives ±140, about 0.55 px
			// per step.
			maxYDivs2 = maxYDivs2 < -speedMaxX ? -speedMaxX : maxYDivs2 > speedMaxX ? speedMaxX : maxYDivs2;
			maxXDivs2 = maxXDivs2 < -speedMaxY ? -speedMaxY : maxXDivs2 > speedMaxY ? speedMaxY : maxXDivs2;
			int e1 = magDiv1s + maxYDivs2;
			int e2 = magDiv2s + maxXDivs2;
			int inXDiv = maxXDiv;
			int inYDiv = maxYDiv;
			// The damping is multiplied by index 18 only while a force or speed difference acts on
			// that axis.
			if (magDiv1 != 0 || k2s != 0) {
				inXDiv = maxXDiv * magDiv0;
			}
			if (magDiv2 != 0 || k3s != 0) {
				inYDiv = maxYDiv * magDiv0;
			}
			int eX1 = -inXDiv * signum(e1);
			int eX2 = -inYDiv * signum(e2);
			// Damping may bring the value to zero but never past it, so it cannot flip the sign.
			if (Math.abs(eX1) > Math.abs(e1)) {
				eX1 = -e1;
			}
			if (Math.abs(eX2) > Math.abs(e2)) {
				eX2 = -e2;
			}
			e1 = e1 + eX1;
			e2 = e2 + eX2;
			int factor2m = (int) ((niNY + niY + maxYDivs + k3v)
					/ ((magDiv2 != 0 ? k2 : 0) + pivW0 + (yPull0 != 0 ? pivHVal : 0) + (nodePullY != 0 ? pivHVal : 0)));
			// When the step would carry the sprite beyond the balance offset, it is scaled down in
			// proportion so it lands near that offset rather than overshooting.
			if (maxXDivs2 != 0 && signum(e2 + (maxXDivs2 >> 1)) == signum(factor2m)
					&& Math.abs(factor2m) < Math.abs(e2 + (maxXDivs2 >> 1))) {
				int xxx = Math.abs(e2 + (maxXDivs2 >> 1));
				if (xxx > 0) {
					maxXDivs2 = (int) (((long) (int) ((long) Math.abs(factor2m) * maxXDivs2 >> 8) << 8) / xxx) >> 1;
					e2 = (int) (((long) (int) ((long) Math.abs(factor2m) * e2 >> 8) << 8) / xxx) >> 1;
				}
			}
			int factor1m = (int) ((niNX + niX + maxXDivs + k2v)
					/ ((magDiv1 != 0 ? k3 : 0) + k1 + (xPull0 != 0 ? pivWVal : 0) + (nodePullX != 0 ? pivWVal : 0)));
			if (maxYDivs2 != 0 && signum(e1 + (maxYDivs2 >> 1)) == signum(factor1m)
					&& Math.abs(factor1m) < Math.abs(e1 + (maxYDivs2 >> 1))) {
				int xxx = Math.abs(e1 + (maxYDivs2 >> 1));
				if (xxx > 0) {
					maxYDivs2 = (int) (((long) (int) ((long) Math.abs(factor1m) * maxYDivs2 >> 8) << 8) / xxx) >> 1;
					e1 = (int) (((long) (int) ((long) Math.abs(factor1m) * e1 >> 8) << 8) / xxx) >> 1;
				}
			}
			e1 = e1 < -speedMaxX ? -speedMaxX : e1 > speedMaxX ? speedMaxX : e1;
			e2 = e2 < -speedMaxY ? -speedMaxY : e2 > speedMaxY ? speedMaxY : e2;
			int out1 = e1 + (maxYDivs2 >> 1);
			int out2 = e2 + (maxXDivs2 >> 1);

			// The applied step is stored in 34/35 for getSpriteOffsetX/Y. Index 2/3 get the
			// position from before this step.
			parent.frameHeight[34] = out1;
			parent.frameHeight[35] = out2;

			int nx = xPos + out1;
			int ny = yPos + out2;

			parent.frameHeight[2] = prev_x;
			parent.frameHeight[3] = prev_y;
			parent.frameHeight[6] = nodeSpeedX;
			parent.frameHeight[7] = nodeSpeedY;
			parent.frameHeight[0] = nx;
			parent.frameHeight[1] = ny;
			parent.frameHeight[27] = smallDig;
		}
		// clipX is the child count. Every child is moved after its parent, and the recursion goes
		// as deep as the tree.
		for (int i = 0; i < parent.clipX; i++) {
			moveSprite(sprites[getChildIndex(parent, i)]);
		}
	}

	/**
	 * Returns the last step applied to the node on x, from index 34.
	 */
	private static int getSpriteOffsetX(int nodeID) {
		return sprites[findSpriteIndex(nodeID)].frameHeight[34];
	}

	private static int getSpriteOffsetY(int nodeID) {
		return sprites[findSpriteIndex(nodeID)].frameHeight[35];
	}

	private static void resetMode(int mode) {
		if (1 != animMode) {
			int prev_Node = animMode;
			animMode = 1;
			if (hoverNode != -1) {
				selectSprite(hoverNode);
			} else {
				selectSprite(0);
			}
			if (prev_Node == 1) {
				selectSprite(-1);
			}
		}
	}

	private static void setRegister(int index, int value) {
		eventArgs[index] = value;
	}

	/**
	 * Does nothing unless bossFlag is set. A sprite whose mask in currentSoundIndex lacks the
	 * event passes it on to its parent, and the chain ends at node -1.
	 */
	private static void applyProperty(int nodeID, int eventMask) {
		if (!bossFlag) {
			return;
		}
		if (nodeID == -1) {
			return;
		}
		Sprite sS = sprites[findSpriteIndex(nodeID)];
		if ((eventMask & sS.currentSoundIndex) == 0) {
			applyProperty(sS.parent, eventMask);
			return;
		}
		int trigger = eventMask;

		// stamp the current time on every event bit that is set
		int bits = eventMask;
		// Only bits 0..23 get a timestamp in frameType. The checks below use ==, so only
		// single-bit masks reach them.
		for (int pointer = 0; pointer < 24; pointer++) {
			if ((bits & 0x01) == 1) {
				sS.frameType[pointer] = currentTime;
			}
			bits >>= 1;
		}
		if (eventMask == 128) {
			sS.frameHeight[30] = interpolatedX(nodeID);
		}
		if (eventMask == 4096) {
			sS.frameHeight[31] = interpolatedY(nodeID);
		}
		int xj = trigger;
		int argx0 = nodeID;
		// Removes every queued key binding of this node. Later entries shift down one place, and
		// i-- rechecks the slot that just received a new entry.
		if (xj == 131072) {
			int size = eventCount;
			for (int i = 0; i < size; i++) {
				if (eventQueue[i].nodeId == argx0) {
					int coj0;

					eventCount--;
					coj0 = i;

					int coj = coj0;
					size--;

					while (coj < size) {
						eventQueue[coj].key = eventQueue[coj + 1].key;
						eventQueue[coj].nodeId = eventQueue[coj + 1].nodeId;
						eventQueue[coj].actionType = eventQueue[coj + 1].actionType;
						eventQueue[coj].time = eventQueue[coj + 1].time;
						coj++;
					}
					i--;
				}
			}
		}
		if (sS.clipY != 0) {
			int xj2 = trigger;
			int argx = nodeID;
			switch (sprites[findSpriteIndex(argx)].clipY) {
			case 1:
				int bU = getNodeState(argx);
				if (xj2 == 4194304) {
					int xx = getIntSlot(argx, 0);
					byte cK0 = (byte) getIntSlot(argx, 3);

					// A negative slot 0 skips the write. Writing slot 2 also sets chunkHeader[0]
					// to 0 or 1 and updates the sound flag.
					if (xx >= 0) {
						chunkHeader[xx] = cK0;
						if (xx == 2) {
							if (chunkHeader[2] == 0) {
								chunkHeader[0] = 0;
							} else {
								chunkHeader[0] = 1;
							}
							setSoundFlag(chunkHeader[2]);
						}
						handleFireKey(xx);
					}
				}
				// Event 65536 updates the value only when the node state is not 3. Otherwise only
				// 256 and 8192 update it.
				if (((xj2 == 65536)
						? (bU != 3)
						: (xj2 == 256 || xj2 == 8192))) {
					updateSpriteValue(argx);
				}
				// eventArgs[0]/[1] hold a drag delta. Only the dominant axis counts, and a tie
				// does nothing. Vertical mode increases on dy < 0. Slot 5 is the step size.
				if (xj2 == 2097152) {
					int dx = eventArgs[0];
					int dy = eventArgs[1];
					boolean vertical = getIntSlot(argx, 4) != 0;
					boolean increase = false;
					boolean decrease = false;
					if (vertical) {
						if (Math.abs(dx) < Math.abs(dy)) {
							if (dy < 0) {
								increase = true;
							}
							if (dy > 0) {
								decrease = true;
							}
						}
					} else if (Math.abs(dx) > Math.abs(dy)) {
						if (dx > 0) {
							increase = true;
						}
						if (dx < 0) {
							decrease = true;
						}
					}
					int systemRegister3 = getIntSlot(argx, 5);
					if (increase) {
						setSpriteOffset(argx, computeClampedAnim(argx) + systemRegister3);
					}
					if (decrease) {
						setSpriteOffset(argx, computeClampedAnim(argx) - systemRegister3);
					}
				}
				break;
			case 3:
				if (xj2 == 64) {
					setSpriteEnabled(argx, !isSpriteActive(argx));
				}
				break;
			default:
				break;
			}
		}

		int[] script = sS.scriptCode;
		int eventID = script[0];
		// Script actions run only for event 64, with script[0] selecting the action.
		if (xj != 8388608 && xj == 64) {
			switch (eventID) {
			case 3:
				selectionPending = true;
				selectItem(script[2]);
				return;
			case 4:
				if (getSlot(argx0, 4) == 1) {
					setSpriteEnabled(script[5], !isSpriteActive(script[5]));
					return;
				}
				break;
			case 1000:
				runCommand(12, 1);
				return;
			case 1001:
				runCommand(13, 1);
				return;
			case 1002:
				// While deathTimer is nonzero, the action only clamps it into -3..3. The menu
				// resumes only at zero.
				if (deathTimer != 0) {
					if (deathTimer < -3) {
						deathTimer = -3;
						break;
					}
					if (deathTimer > 3) {
						deathTimer = 3;
					}
					return;
				}
				resumeMenu();
				gameState.health = false;
				return;
			case 1003:
				if (!exitLocked) {
					saveRecord();
					onBack();
					return;
				}
				break;
			case 1004:
				// bgTiles holds 6 ints per level, and entries [4] and [5] bound that level's range
				// of frameInLevel.
				if (++frameInLevel >= bgTiles[level2 * 6 + 5] - bgTiles[level2 * 6 + 4]) {
					resetSelection();
					break;
				}
				showPageMenu(false);
				return;
			case 1005:
				frameInLevel++;
				// Skips entries whose entryTable value is 90 or more. Running past the range
				// resets the selection.
				while (frameInLevel < bgTiles[level2 * 6 + 5] - bgTiles[level2 * 6 + 4]
						&& entryTable[bgTiles[level2 * 6 + 4] - 180 + frameInLevel] >= 90) {
					frameInLevel++;
				}
				if (frameInLevel >= bgTiles[level2 * 6 + 5] - bgTiles[level2 * 6 + 4]) {
					resetSelection();
					break;
				}
				showPageMenu(false);
				return;
			case 1006:
				prevPage(1);
				return;
			case 1007:
				nextPage(1);
				return;
			case 1008:
				direction = currentSlot = bgTiles[level2 * 6];
				focusSlot(0 + currentSlot);
				selectOption(29 + currentSlot, false);
				frameInLevel = 0;
				actionTimer = -1;
				pushMenu(7);
				saveRecord();
				return;
			case 1009:
				navigatePage(4);
				return;
			case 1010:
				navigatePage(2);
				break;
			case 1011:
				leaveTitle();
				return;
			case 1012:
				nextPage(5);
				return;
			case 1013:
				prevPage(5);
				return;
			case 1014:
				clearLevelInfo();
				defaultFlag = true;
				return;
			case 1015:
				clearLevelInfo();
				resetMoveCounter();
				return;
			case 1016:
				clearLevelInfo();
				level2++;
				if (comboCounter <= level2) {
					comboCounter = level2;
				}
				// level2 stops at 47, and comboCounter keeps the highest level reached.
				if (level2 >= 48) {
					level2 = 47;
				} else {
					maxEnemies = 6;
					selectOption(38, true);
				}
				saveRecord();
				ajaxLock = true;
				return;
			case 1017:
				resetSpriteState(cursorSlot);
				resetSpriteState(heldSlot);
				heldSlot = -1;
				initScene();
				hoverSlot = -1;
				lastHover = -1;
				// Stepping past 51 sets level2 back to 47 and ends the stage.
				if (++level2 < 52) {
					showOptionsMenu();
					return;
				}
				level2 = 47;
				endStage();
				return;
			case 1018:
				selectItem(getSlot(animFrame, 2));
				return;
			case 1019:
				selectItem(-1);
				return;
			case 1020:
				onBack();
				return;
			default:
				break;
			}
		}
	}

	/**
	 * The focused node and mode are captured before resetMode, because it can change both.
	 */
	private static boolean handleKeyPress(int keyCode, boolean down) {
		int rw = animFrame;
		int animMode2 = animMode;
		resetMode(1);
		eventArgs[0] = keyCode;
		applyProperty(animFrame, down ? 1 : 2);
		int value = 0;
		if (animMode2 == 1) {
			boolean xj = down;
			boolean yj = false;
			int keyc = keyCode;
			if (xj) {
				int i = 0;
				boolean searching = true;
				// Each pass fires the i-th matching binding and then rescans from the start. An
				// action may remove entries through event 131072, which shifts the indices. Only
				// bindings older than currentTime match, and the loop ends when pass i finds no
				// i-th match.
				while (searching) {
					int i2 = -1;
					int i3 = 0;
					for (int i1 = 0; i1 < eventCount; i1++) {
						if (matchesKey(keyc, eventQueue[i1].key) && hasNode(eventQueue[i1].nodeId)
								&& currentTime > eventQueue[i1].time) {
							if (i3 == i) {
								int c = eventQueue[i1].nodeId;
								int cm = eventQueue[i1].actionType;

								if ((!isNodeStopped(c))) {

									switch (cm) {
									case 0:
										if (animMode == 1) {
											selectSprite(c);
										}
										break;
									case 1:
										eventArgs[2] = getNodeWidth(c) >> 1;
										eventArgs[3] = getNodeHeight(c) >> 1;
										applyProperty(c, 64);
										break;
									default:
										break;
									}
								}

								i2 = eventQueue[i1].nodeId;
							}
							i3++;
						}
					}
					// value 2 means a binding handled the key on a node without flag 0x400. value
					// 3 means the key was handled on a node that has it.
					if (i2 != -1) {
						yj = true;
						if ((hasNode(i2))
								&& (sprites[findSpriteIndex(i2)].flags & 0x400) == 0) {

							value = 2;
						} else {

							value = 3;
						}
					}
					searching = i2 != -1;
					i++;
				}
				// With no binding, four keys move the selection by one step, and a fifth one
				// activates the focused node with event 64.
				if (!yj) {

					boolean xj2 = false;
					int i2 = animFrame;

					if (matchesKey(keyc, 131074)) {
						xj2 = true;
						pushSelectedSprite(0, 1);
					} else if (matchesKey(keyc, 131072)) {
						xj2 = true;
						pushSelectedSprite(0, -1);
					} else if (matchesKey(keyc, 131076)) {
						xj2 = true;
						pushSelectedSprite(-1, 0);
					} else if (matchesKey(keyc, 131078)) {
						xj2 = true;
						pushSelectedSprite(1, 0);
					} else if (matchesKey(keyc, 262152)) {
						applyProperty(animFrame, 64);
					}
					if (xj2) {
						// value is 1 when the focus moved, unless both the old and new node carry
						// 0x400.
						if (i2 != animFrame) {
							boolean xj0 = (sprites[findSpriteIndex(i2)].flags & 0x400) != 0;
							boolean xj1 = (sprites[findSpriteIndex(animFrame)].flags & 0x400) != 0;
							if ((xj0) && (xj1)) {
								value = 3;
							} else {
								value = 1;
							}
						}
					}
				}
			}
		}
		boolean mask1 = rw != -1 && hasNode(rw)
				? (sprites[(findSpriteIndex(rw))].flags & 0x400) != 0
				: false;
		fireTimeouts();
		// Returns true when the focus moved, or when the key was not consumed as 3 and the node
		// focused before the key lacks flag 0x400.
		return value != 3 && (!mask1) || value == 1;
	}
}
