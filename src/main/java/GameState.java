/**
 * Runs the player character as a state machine that is driven once per update by the shared
 * inputDirection code. Each update first applies the input, which may move the player or change
 * state, then runs the logic of the current state (walk, jump, fall, attack hold, release or
 * dying). It then advances the animation, handles the dying countdown and any pending turn, and
 * starts dying on a hazard tile or near the map bottom. Movement is in 8 px steps checked against
 * LevelMap tiles by isClear and isSupported, and lastX is used to undo blocked steps. The player
 * owns one projectile Actor, which shoot reuses.
 */
public class GameState extends Actor
{
	/**
	 * These are static, so lives, input, score and collected are shared by every instance.
	 */
	public static byte				lives					= 3;
	/**
	 * Input code read by update: 1 left, 0 right, 5 up-left, 6 up-right, 3 down, 2 up; -1 means
	 * none, and die sets it back to -1.
	 */
	public static byte				inputDirection			= -1;
	
	public static short				score					= 0;	
	public static short				totalScore				= 0;
	/**
	 * Counts down once per update in the hold-and-attack state, starting from maxAttack; when it
	 * reaches 0 the state switches to release.
	 */
	public short					attackTimer				= 0;
	public static short				maxAttack				= 100;
	
	/**
	 * At -1, animate runs normally. When the dying sequence wraps it is set to 3 and counts down
	 * with the animation frozen, and die runs when it reaches 0.
	 */
	public byte						cooldown				= -1;
	/**
	 * Vertical step sizes in 8 px units. stepIndex walks this table backwards while jumping (rises
	 * of 24, 16, 16, 16 and 8 px) and forwards while falling.
	 */
	public static byte				jumpSteps[]				=
	{
		1, 2, 2, 2, 3
	};
	/**
	 * Last horizontal direction (1 right, -1 left), kept while facing is 0 during vertical moves
	 * so that landing and setState(0) can restore it.
	 */
	public byte						lastFacing				= 1;
	
	public Actor					projectile				= null;	
	/**
	 * When set, the next update whose animation wraps switches to the sequence matching state and
	 * lastFacing, then clears the flag.
	 */
	public boolean					turnPending				= false;
	
	public byte						weaponLevel				= 0;
	/**
	 * Set to 3 on entering jump, fall, hold or release. A fall counts it down once per landed
	 * update, and air steering works only while it is still 3.
	 */
	public byte						burstCount				= 0;
	public static byte				collected				= 0;	
	
	public GameState(byte group)
	{
		super(group, (byte) (group - 1), 0, 0, (byte) 56, (byte) 56, (byte) -1, (byte) -1, (short) (100), (short) (0), (short) (0));		
	
		// Group 11 reads frames[10], and shoot picks its sequence from weaponLevel.
		projectile					= new Actor((byte) (11), (byte) (8), 0, 0, (byte) 20, (byte) 20, (byte) (8), (byte) (0), (short) (0), (short) (0), (short) (0));		
		projectile.active			= false;
	}

	public void respawn(int x, int y)
	{
		// The given point becomes the return point used by die even if moveTo rejects it as out of
		// range.
		moveTo(x, y);
		this.startX									= x;
		this.startY									= y;
		this.active									= true;		
		this.stepIndex								= 0;
		setSequence(this, (byte) 4, true);
		this.facing									= 1;
		lastFacing									= facing;
		
		// The box is inset 3 px on each side and is 3 px shorter, so a 56 px body gets a 50 by 53
		// box.
		setOffset(3, 0, (byte) (this.width - 6), (byte) (this.height - 3));
		setState((byte) (0));
	}	
	
	public void resetStats()
	{
		lives							= 3;
		// Health resets to 50 here, not to the 100 passed by the constructor.
		health							= 50;
		score							= 0;
		this.timer						= 0;
		collected						= 0;
		weaponLevel						= 0;
	}	

	/**
	 * Probes two points ahead of the body for the current facing and state. With width 56, facing
	 * right and a plain state, both points sit at posX + 50, posY - 28, which is an 8 px lookahead
	 * past three quarters of the width. Facing 0 probes near the top of the body for a vertical
	 * move, and a fall with facing 0 always counts as clear.
	 */
	public boolean isClear()
	{
		int checkX1					= 0;
		int checkY1					= 0;
		int checkX2					= 0;
		int checkY2					= 0;

		switch (this.facing)
		{
			case -1:
			{
				if (state == 3) 
				{
					// Jumping left probes the left edge from 42 px up to 28 px above posY.
					checkX1				= this.posX;
		        	checkY1				= this.posY - (this.height >> 1) - (this.height >> 2);

		        	checkX2				= this.posX;
		        	checkY2				= this.posY - (this.height >> 1);
		        } 
				else if (state == 6 || state == 7)
				{
					checkX1				= this.posX + (int) (8);
					checkY1				= this.posY - (this.height >> 1) - (this.height >> 2);

					checkX2				= this.posX + (int) (8);
					checkY2				= this.posY - (int) (12);
				}
		        else if (state == 5)
		        {
		        	checkX1				= this.posX;
		        	checkY1				= this.posY;
		        	
		        	checkX2				= checkX1;
		        	checkY2				= checkY1;
		        }
		        else
		        {
		        	checkX1				= this.posX;
		        	checkY1				= this.posY - (this.height >> 1);
		        	
		        	checkX2				= checkX1;
		        	checkY2				= checkY1;
		        }
			}
			break;

			case 1:
			{
				if (state == 3)
				{
					checkX1				= this.posX + (this.width >> 1) + (this.width >> 2);
		        	checkY1				= this.posY - (this.height >> 1) - (this.height >> 2);

		        	checkX2				= this.posX + (this.width >> 1) + (this.width >> 2);
		        	checkY2				= this.posY - (this.height >> 1);
				}
		        else if (state == 6 || state == 7)
		        {
		        	checkX1				= this.posX + (this.width >> 1) + (this.width >> 2);
		        	checkY1				= this.posY - (this.height >> 1) - (this.width >> 2);
		        	
		        	checkX2				= this.posX + (this.width >> 1) + (this.width >> 2);
		        	checkY2				= this.posY - (int) (12);
		        }
		        else if (state == 5)
		        {
		        	checkX1				= this.posX + (this.width >> 1) + (this.width >> 2) + (int) (8);
		        	checkY1				= this.posY;
		        	
		        	checkX2				= this.posX + (this.width >> 1) + (this.width >> 2) + (int) (8);
		        	checkY2				= this.posY - (this.height >> 1);
		        }
		        else
		        {
		        	checkX1				= this.posX + (this.width >> 1) + (this.width >> 2) + (int) (8);
		        	checkY1				= this.posY - (this.height >> 1);
		        	
		        	checkX2				= this.posX + (this.width >> 1) + (this.width >> 2) + (int) (8);
		        	checkY2				= this.posY - (this.height >> 1);
		        }
			}
			break;
			case 0:
				if (state == 3)
				{
					checkX1				= this.posX + (int) (8);
					checkY1				= this.posY - this.height + (int) (12);

					checkX2				= this.posX + (this.width >> 1) + (this.width >> 2);
					checkY2				= checkY1;
				}
				else if (state == 6 || state == 7)
				{
					checkX1				= this.posX + (int) (8);
					checkY1				= this.posY - this.height + (int) (12);

					checkX2				= this.posX + (this.width >> 1) + (this.width >> 2);
					checkY2				= checkY1;
				}
				else if (state == 5)
				{
					return(true);
				}
			break;
		}
		
		// A tileMap value of 0 is empty, and a positive value v reads tileFlags[v - 1]. Negative
		// values skip the flag test and count as clear.
		byte clipValue1 				= LevelMap.tileMap[LevelMap.tileIndex(checkX1, checkY1)];
		byte clipValue2 				= LevelMap.tileMap[LevelMap.tileIndex(checkX2, checkY2)];
		
		// Both empty means clear; otherwise a positive tile with flag 0 or 2 at either probe
		// blocks, and every other flag passes.
		if (clipValue1 == 0 && clipValue2 == 0)
		{
			return(true);
		}
		
		if (clipValue1 > 0)
		{
			if (LevelMap.tileFlags[clipValue1 - 1] == 0 || LevelMap.tileFlags[clipValue1 - 1] == 2)
			{
				return(false);
			}
		}
		
		if (clipValue2 > 0)
		{
			if (LevelMap.tileFlags[clipValue2 - 1] == 0 || LevelMap.tileFlags[clipValue2 - 1] == 2)
			{
				return(false);
			}
		}
				
		return(true);
	}
	
	/**
	 * Probes the feet row at a quarter and at three quarters of the width (posX + 14 and posX + 42
	 * for width 56). Any positive tile whose flag is not 3 holds the player up, so flag 3 tiles
	 * and negative values let the player fall through.
	 */
	public boolean isSupported()
	{
		byte clipValue1 				= LevelMap.tileMap[LevelMap.tileIndex(this.posX + (this.width >> 1) + (this.width >> 2), this.posY)];
		byte clipValue2 				= LevelMap.tileMap[LevelMap.tileIndex(this.posX + (this.width >> 2), this.posY)];
		
		if (clipValue1 == 0 && clipValue2 == 0)
		{
			return(false);
		}
		
		if (clipValue1 > 0)
		{
			if (LevelMap.tileFlags[clipValue1 - 1] != 3)
			{
				return(true);
			}
		}
		
		if (clipValue2 > 0)
		{
			if (LevelMap.tileFlags[clipValue2 - 1] != 3)
			{
				return(true);
			}
		}
		
		return(false);
	}
	
	/**
	 * True only when the tile under the centre of the feet has flag 2; empty, negative and other
	 * tiles all give false.
	 */
	public boolean isInHazard()
	{
		boolean supported				= false;
		
		byte clipValue 					= LevelMap.tileMap[LevelMap.tileIndex(this.posX + (this.width >> 1), this.posY)];
		
		if (clipValue == 0)
		{
			return(supported);
		}
		
		if (clipValue > 0)
		{
			if (LevelMap.tileFlags[clipValue - 1] == 2)
			{
				return(true);
			}
		}

		return(supported);
	}	

	public void setState(byte targetState)
	{
		// Unlisted targets change nothing. Only target 10 shrinks the collision box, to 5 px tall;
		// respawn sets the standing box again.
		switch (targetState)
		{
			case 10:
			{
				if (facing == 1)
				{
					setSequence(this, (byte) (10), true);
				}
				else
				{
					setSequence(this, (byte) (11), true);
				}
		
				setOffset(3, 0, (byte) (this.width - 6), (byte) 5);
				state			= (byte) (10);
			}
			break;

			case 0:
				state						= (byte) (0);					
				
				// Facing is restored from lastFacing because the air states leave it at 0.
				facing 						= lastFacing;				
				this.stepIndex				= 0;
				this.burstCount				= 0;				
				
				if (facing == 1)
				{
					setSequence(this, (byte) 4, true);
				}
				else
				{
					setSequence(this, (byte) 5, true);
				}
			break;
			
			case 5: 
				// stepIndex is left as the caller set it, so it chooses the first fall speed: 0
				// starts at 8 px per update, while a blocked jump keeps its current index.
				state					= (byte) 5;
				
				if (lastFacing == 1)
				{
					setSequence(this, (byte) (2), true);
				}
				else  
				{
					setSequence(this, (byte) (3), true);
				}	
				
				this.burstCount			= 3;
			break;
			
			case 3: 
				// Starts the countdown at 7, so the first three updates of a jump hold in place at
				// stepIndex 7, 6 and 5 before the rise begins at index 4.
				this.stepIndex			= (byte) (jumpSteps.length + 2);
				this.burstCount			= 3;
				
				state					= (byte) 3;	
			break;

			case 6: //---------- Alt. hold and attack 
			{
				// With maxAttack 100, the hold takes 100 decrementing updates and the next one
				// switches to release.
				attackTimer				= maxAttack;
				
				state					= (byte) 6;
				
				this.burstCount			= 3;
				
				if (lastFacing == 1)
				{
					setSequence(this, (byte) 2, true); 
				}
				else
				{
					setSequence(this, (byte) 3, true); 
				}
			}
			break;
			
			case 7: //---------- Release attack
			{
				attackTimer				= 0;
				
				state					= (byte) 7;
				
				this.burstCount			= 3;
				
				if (lastFacing == 1)
				{
					setSequence(this, (byte) 2, true); 
				}
				else
				{
					setSequence(this, (byte) 3, true); 
				}
			}
			break;
			
			case 8: //---------- Dying
			{
				state					= (byte) (8);
				setSequence(this, (byte) 16, true);
			}
			break;
		}
	}
	
	public void update()
	{
		// Any exception, such as an out-of-range array index, is caught and ends this update
		// early, keeping whatever changes were already made.
		try
		{
			//---------- Frame input
			if (inputDirection != -1 && state != 8)
			{
				switch (inputDirection)
				{
					case 1: //---------- Left
					{
						// While holding or releasing an attack, a side input moves 8 px at once
						// with no isClear test here; the state logic below undoes a blocked
						// position through lastX and lastY.
						if (state == 6 || state == 7)
						{
							moveTo(this.posX - (int) (8), this.posY);
					    	setSequence(this, (byte) 3, false);
							facing				= (byte) (-1);
							lastFacing 			= facing;	
						}							
						else if (state == 3 || state == 7 || state == 5)
						{
							// Air steering works only before the landing updates start. In a jump
							// it applies only at stepIndex 3 down to 0, and in a fall at any index
							// except 4; a blocked step is undone through lastX.
							if (this.burstCount == 3)
							{
								if (stepIndex < jumpSteps.length - 1 || (state == 5 && stepIndex >= jumpSteps.length))
								{
									moveTo(this.posX - (int) (8), this.posY);
									facing = (byte) (-1);
									lastFacing = facing;
									
									if (!isClear())
									{
										moveTo(this.lastX, this.posY);
									}
									
							    	setSequence(this, (byte) (3), false);
								}
							}
						}
						else
						{																	
					    	// Staying in state 1 keeps the walk cycle running, while entering it
					    	// restarts the cycle.
					    	if (state == 1)
					    	{
					    		setSequence(this, (byte) (1), false);
							}
					    	else
					    	{
					    		setSequence(this, (byte) (1), true);
					    	}
					    	
					    	facing						= (byte) (-1);
					    	lastFacing					= facing;
					    	state						= 1;
						}
					}
					break;
					
					case 0: //---------- Right
					{
						if (state == 6 || state == 7)
						{
							moveTo(this.posX + (int) (8), this.posY);
					    	setSequence(this, (byte) 2, false);
							facing				= (byte) (1);
							lastFacing 			= facing;							
						}
						else if (state == 3 || state == 7 || state == 5)
						{
							if (this.burstCount == 3)
							{
								if (stepIndex < jumpSteps.length - 1 || (state == 5 && stepIndex >= jumpSteps.length))
								{
									moveTo(this.posX + (int) (8), this.posY);
									facing = (byte) (1);
									lastFacing = facing;
									
									if (!isClear())
									{
										moveTo(this.lastX, this.posY);
									}
									
							    	setSequence(this, (byte) (2), false);
								}
							}
						}
						else
						{
					    	if (state == 2)
					    	{
					    		setSequence(this, (byte) (0), false);
							}
					    	else
					    	{
					    		setSequence(this, (byte) (0), true);
					    	}
					    	
					    	facing						= (byte) (1);
					    	lastFacing					= facing;
					    	state						= 2;
						}
					}
					break;
					
					case 5: //---------- Up-left
					{
						// In hold, up-left moves 8 px left and 16 px up at once; from the ground
						// it starts a jump that drifts left.
						if (state == 6)
						{
							moveTo(this.posX - (int) (8), this.posY - (int) (16));
							facing = (byte) (-1);
							lastFacing = facing;
					    	setSequence(this, (byte) (3), false);
						}	
						else if (state == 3 || state == 7 || state == 5)
						{

							if (this.burstCount == 3)
							{
								if (stepIndex < jumpSteps.length - 1 || (state == 5 && stepIndex >= jumpSteps.length))
								{
									moveTo(this.posX - (int) (8), this.posY);
									facing = (byte) (-1);
									lastFacing = facing;
									
									if (!isClear())
									{
										moveTo(this.lastX, this.posY);
									}
									
							    	setSequence(this, (byte) (3), false);
								}
							}
						}
						else
						{
							facing						= (byte) (-1);
							lastFacing					= facing;
					    	setSequence(this, (byte) (3), false);
					    	
							setState((byte) (3));
						}	
					}
					break;
					
					case 6: //---------- Up-right
					{
						if (state == 6)
						{
							moveTo(this.posX + (int) (8), this.posY - (int) (16));
							facing = (byte) (1);
							lastFacing = facing;
					    	setSequence(this, (byte) (2), false);
						}	
						else if (state == 3 || state == 7 || state == 5)
						{

							if (this.burstCount == 3)
							{
								if (stepIndex < jumpSteps.length - 1 || (state == 5 && stepIndex >= jumpSteps.length))
								{
									moveTo(this.posX + (int) (8), this.posY);
									facing = (byte) (1);
									lastFacing = facing;
									
									if (!isClear())
									{
										moveTo(this.lastX, this.posY);
									}
									
							    	setSequence(this, (byte) (2), false);
								}
							}
						}
						else
						{
							facing						= (byte) (1);
							lastFacing					= facing;
					    	setSequence(this, (byte) (2), false);
					    	
							setState((byte) (3));
						}	
					}
					break;
					
					case 3: //---------- Down
					{
						// In hold, down drops 8 px per update until supported and then returns to
						// idle; from idle or walking it switches to state 10.
						if (state == 6)
						{
							if (!isSupported())
							{
								moveTo(this.posX, this.posY + (int) (8));
								facing = (byte) (0);
							}
							else
							{
								setState((byte) (0));
							}
						}
						else if (state == 0 || state == 1 || state == 2)
						{
							setState((byte) (10));
						}						
					}
					break;
					
					case 2: //---------- Up
					{
						if (state == 6)
						{
							// In hold, up raises the player 16 px per update.
							moveTo(this.posX, this.posY - (int) (16));
							if (this.posY < 0)
							{
								moveTo(this.posX, (int) (0));
							}							
							facing = (byte) (0);
						}
						else if (state == 1)
						{
							// Walking into up keeps facing, so the jump drifts 8 px per rising
							// step in the walk direction; from the other states the code below
							// sets facing 0 and jumps straight up.
							lastFacing					= facing;
					    	setSequence(this, (byte) (3), false);
					    	setState((byte) (3));
					    	
						}
						else if (state == 2)
						{
							lastFacing					= facing;
					    	setSequence(this, (byte) (2), false);
					    	setState((byte) (3));
						}
						else if (state != 3 && state != 5 && state != 7)
						{
							lastFacing					= facing;
							
					    	if (facing == 1)
					    	{
					    		setSequence(this, (byte) (2), false);
					    	}
					    	else
					    	{
					    		setSequence(this, (byte) (3), false);
					    	}
					    	
							facing						= (byte) (0);
							setState((byte) (3));
						}
					}
					break;
				}
			}
			
			//---------- State logic			
			switch (state)
			{
				case 0:
				{
					// Moving to the same position refreshes lastX, lastY and the box.
					moveTo(this.posX, this.posY);
				}
				break;
				
				case 2: //---------- Right
				{
					// A walk step runs only when the path ahead is clear, otherwise the player
					// stops. Walking off an edge starts a fall from stepIndex 0 with facing 0, so
					// the drop is vertical.
					if (isClear())
					{
						moveTo(this.posX + (int) (8), this.posY);
						
						if (!isSupported())
						{
							lastFacing = facing;
							this.stepIndex					= 0;
							setState((byte) (5));
							if (lastFacing == 1)
							{
								setSequence(this, (byte) (2), true);
							}
							else 
							{
								setSequence(this, (byte) (3), true);
							}
							facing = (byte) (0);
						}
					}	
					else
					{
						setState((byte) (0));
					}
				}
				break;
				
				case 1: //---------- Left
				{
					if (isClear())
					{
						moveTo(this.posX - (int) (8), this.posY);
						if (!isSupported())
						{
							lastFacing = facing;
							this.stepIndex					= 0;
							setState((byte) (5));
							if (facing == 1)
							{
								setSequence(this, (byte) (2), false);
							}
							else 
							{
								setSequence(this, (byte) (3), false);
							}
							facing = (byte) (0);
						}
					}	
					else
					{
						setState((byte) (0));
					}
				}
				break;
								
				case 3: //---------- Jump
				{
					// During the ground hold (stepIndex 7 to 5) the position is kept. After that,
					// each step rises jumpSteps[stepIndex] × 8 px, 80 px in total, and drifts 8 px
					// sideways unless facing is 0.
					if (stepIndex >= jumpSteps.length)
					{
						if (lastFacing == 1)
						{
							setSequence(this, (byte) 6, true);
						}
						else 
						{
							setSequence(this, (byte) 7, true);
						}
						moveTo(this.posX, this.posY);
					}
					else
					{
						if (lastFacing == 1)
						{
					    	setSequence(this, (byte) (2), false);
						}
						else 
						{
					    	setSequence(this, (byte) (3), false);
						}
						
						if (facing == 0)
						{
							moveTo(this.posX, this.posY - jumpSteps[stepIndex] * 8);
						}
						else if (facing == 1)
						{
							moveTo(this.posX + (int) (8), this.posY - jumpSteps[stepIndex] * 8);
						}
						else if (facing == -1)
						{
							moveTo(this.posX - (int) (8), this.posY - jumpSteps[stepIndex] * 8);
						}
					}
					
					// Hitting something turns the jump into a fall from the current stepIndex and
					// undoes the sideways part of the step, while the upward part stays.
					if (!isClear())
					{
						setState((byte) (5));
						moveTo(this.lastX, this.posY);
						facing				= 0;
						return;
					}
					// Index 0 takes the count to -1, so it is reset to 0 and the fall starts at
					// the slowest speed, 8 px.
					this.stepIndex--;					
					if (this.stepIndex < 0)
					{
						this.stepIndex		= 0;
						setState((byte) (5));
					}
				}				
				break;	
				
				case 5: //---------- Fall
				{
					byte fallSpeed			= 0;
					
					// Speed grows along jumpSteps as stepIndex rises (8, 16, 16, 16, 24 px) and is
					// 40 px once past the table; stepIndex stops growing at 11.
					if (this.stepIndex < jumpSteps.length)
					{
						fallSpeed			= jumpSteps[this.stepIndex];
					}
					else
					{
						fallSpeed			= 5;
					}
					
					// A blocked fall pushes the player 8 px back against facing, and the rest of
					// the fall is vertical.
					if (!isClear())
					{
						if (facing == -1)
						{
							moveTo(this.posX + (int) (8), this.posY);
							lastFacing = facing;
							facing = 0;
						}
						else if (facing == 1)
						{
							moveTo(this.posX - (int) (8), this.posY);
							lastFacing = facing;
							facing = 0;
						}
					}
					
					short tileIndex				= LevelMap.tileIndex(this.posX + (this.width >> 1), this.posY);
					
					// Landing needs support and posY exactly equal to tileToY of the tile under
					// the feet centre. Each such update counts burstCount down, so from 3 the
					// player goes idle after three landed updates.
					if (isSupported() && Math.abs(LevelMap.tileToY(tileIndex) - this.posY) == 0)
					{
						if (lastFacing == 1)
						{
							setSequence(this, (byte) (8), true);							
						}
						else
						{
							setSequence(this, (byte) (9), true);							
						}
						
						moveTo(this.posX, this.posY);
						this.burstCount--;
						if (this.burstCount <= 0)
						{
							setState((byte) (0));
							return;							
						}
					}
					else
					{						
						if (facing == 0)
						{
							moveTo(this.posX, this.posY + fallSpeed * 8);
						}
						else if (facing == 1)
						{
							moveTo(this.posX + (int) (8), this.posY + fallSpeed * 8);
						}
						else if (facing == -1)
						{
							moveTo(this.posX - (int) (8), this.posY + fallSpeed * 8);
						}					
						
						if (this.stepIndex <= jumpSteps.length + 5)
						{
							this.stepIndex++;
						}
					}
				}				
				break;	
				
				case 6: //---------- Alt. hold and attack 
				{ 
					// Each hold update spends one tick, undoes a blocked move and sinks 8 px when
					// not standing. If that sink is blocked it goes 16 px up, ending 8 px above
					// where it started.
					if (this.attackTimer > 0)
					{
						this.attackTimer--;
						
						if (!isClear())
						{
							moveTo(this.lastX, lastY);
						}
						
						short tileIndex				= LevelMap.tileIndex(this.posX + (this.width >> 1), this.posY);
						
						if (isSupported() && Math.abs(LevelMap.tileToY(tileIndex) - this.posY) == 0)
						{
						}	
						else
						{
							moveTo(this.posX, this.posY + 8);

							if (!isClear())
							{
								moveTo(this.posX, this.posY - 16);
							}							
						}
					}
					else
					{
						setState((byte) (7));
					}
				}
				break;
				
				case 7: //---------- Release attack
				{
					// Release sinks 8 px per update until the player stands exactly on a tile,
					// then goes idle.
					if (!isClear())
					{
						moveTo(this.lastX, lastY);
					}
					
					short tileIndex							= LevelMap.tileIndex(this.posX + (this.width >> 1), this.posY);
					
					if (isSupported() && Math.abs(LevelMap.tileToY(tileIndex) - this.posY) == 0)
					{
						setState((byte) (0));
						return;
					}	
					else
					{
						moveTo(this.posX, this.posY + 8);

						if (!isClear())
						{
							moveTo(this.posX, this.posY - 16);
						}							
					}
				}
				break;
			}
			
			boolean willLoop			= true;
			
			// The animation is frozen while the dying countdown runs, and willLoop then stays
			// true.
			if (cooldown == -1)
			{
				willLoop 				= animate(this);
			}
			
			// When the dying sequence wraps, cooldown becomes 3 and drops to 2 at once. The next
			// two updates take it to 1 and then 0, and die runs on the second of them.
			if (willLoop && cooldown == -1 && state == 8)
			{
				cooldown				= (byte) (3);
			}
			
			if (cooldown > 0)
			{
				cooldown--;
			}			
			
			if (state == 8 && cooldown == 0)
			{
				cooldown				= -1;
				die();
			}

			// A pending turn waits for the current sequence to wrap. States 8 and 10 pick no new
			// sequence but still clear the flag.
			if (turnPending && willLoop)
			{
				switch (state)
				{
					case 2:
						setSequence(this, (byte) (0), true);
					break;
					
					case 3:
					case 5:
					case 6:
					case 7:
						if (lastFacing == -1)
						{
							setSequence(this, (byte) (3), true);
						}
						else
						{
							setSequence(this, (byte) (2), true);
						}
					
					break;				
					
					case 1:
						setSequence(this, (byte) (1), true);
					break;
					
					case 0:
				    	if (lastFacing == -1)
				    	{
				    		setSequence(this, (byte) (5), true);
				    	}
				    	else
				    	{
				    		setSequence(this, (byte) (4), true);
			    		}
					break;
				}
				
				turnPending					= false;
			}			
			
			// The bottom limit is half a tile width above mapHeight.
			if (state != 8 && (isInHazard() || this.posY >= LevelMap.mapHeight - (LevelMap.tileWidth >> 1)))
			{
				setState((byte) 8);
				GameAssets.playSound((byte) 9);
			}
		}
		catch (Exception e)
		{
		}		
	}
	
	public void die()
	{
		// Respawns at startX and startY, which hold the point last given to respawn.
		lives--;
		health						= 50;
		weaponLevel					= 0;
		setState((byte) 0);
		this.timer					= 0;
		respawn(startX, startY);
		
		inputDirection				= -1;
	}
	
	public void shoot()
	{
		// Reuses the one projectile, so firing while it is active restarts it from the player.
		projectile.speed								= (byte) (10);
		// Example: weaponLevel 0 gives damage 10 and range 120, and weaponLevel 2 gives 30 and 200.
		// The byte cast wraps from weaponLevel 12 on (13 × 10 = 130).
		projectile.damage 								= (short) (byte) ((weaponLevel + 1) * 10);
		projectile.facing								= lastFacing;
    	// The projectile starts at the body's horizontal centre, 5 px further left when facing
    	// left, and a quarter height (14 px) above posY.
    	projectile.startX 								= projectile.posX = this.posX + (this.width >> 1);
    	    	
    	if (projectile.facing == -1)
    	{
    		projectile.startX 							= projectile.posX = projectile.startX - (int) (5);
    	}
    	
    	projectile.startY 								= projectile.posY = this.posY - (this.height >> 2);
    	
    	// The sequence index is weaponLevel, so the projectile's frame table needs one sequence per
    	// weaponLevel value.
    	setSequence(projectile, weaponLevel, true);
    	
    	projectile.range 								= (short) (80 + ((weaponLevel + 1) * 40));
    	projectile.active 								= true;	
    	
    	// The player switches to a shot pose by lastFacing: 12 or 13 on the ground or walking, 14
    	// or 15 in the air or attacking. In states 8 and 10 the sequence is left unchanged.
    	switch (state)
    	{
    		case 0: 
    			if (lastFacing == -1)
    			{
    				setSequence(this, (byte) 13, true);
    			}
    			else
    			{
    				setSequence(this, (byte) 12, true);
    			}
    		break;
    		
    		case 1: 
    			setSequence(this, (byte) 13, true);
    		break;
    		
    		case 2: 
    			setSequence(this, (byte) 12, true);
    		break;
    		
    		case 3: 
    		case 5: 
    		case 6: 
    		case 7: 
    			if (lastFacing == -1)
    			{
    				setSequence(this, (byte) 15, true);
    			}
    			else
    			{
    				setSequence(this, (byte) 14, true);
    			}
    		break;
    	}
	}
}
