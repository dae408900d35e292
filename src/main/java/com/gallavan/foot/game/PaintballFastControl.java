package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.CollisionInfo;

/**
 * A control for paintball where a hit target and the nearest bullet of the
 * target's player both take the color of the bullet that hit.
 */
public class PaintballFastControl extends PaintballControl {
	
	/////////////////
	//  construtor
	/////////////////
	
	/**
	 * Create a paintball control.
	 */
	public PaintballFastControl (GuiCoordinator guiCoordinator) {
		super(guiCoordinator);
	}
	
	
	////////////////////////
	//  simulation events
	////////////////////////
	
	public void eventCollision (Ball a, Ball b, CollisionInfo col) {
		Ball bullet = null, target = null;  // references to the objets
		if (a.getType() == TYPE_BULLET)  // is ball a a bullet?
			bullet = a;
		else target = a;
		if (b.getType() == TYPE_BULLET)  // is ball b a bullet?
			bullet = b;
		else target = b;
		if (bullet != null && target != null) {  // ball collision, one of them a bullet? 
			if (bullet.getPlayer() != target.getPlayer()) {
				// let the target turn into the color of the bullet
				
				// find the nearest bullet from the same player as the target
				// (it gets the image and player of the bullet that hit)
				Ball nearestBullet = null;
				// Only a strictly shorter distance replaces the current choice, so on a tie the
				// first bullet found is kept.
				double nearestDistance = Double.MAX_VALUE;
				for (Ball other : guiCoordinator.getWorld().getBalls()) {
					// target still has its old owner here. It is recolored only after this search,
					// and swapping that order would search the shooter's bullets instead.
					if (other.getType() == TYPE_BULLET && other.getPlayer() == target.getPlayer()) {
						double dist = other.getPosition().distance(target.getPosition());
						if (dist < nearestDistance) {
							nearestDistance = dist;
							nearestBullet = other;
						}
					}
				}
				
				// The hit player also loses their nearest bullet to the shooter, not only the
				// target ball. A neutral ball, or a player without bullets, has none to lose.
				if (nearestBullet != null) {
					nearestBullet.setImage(bullet.getImage());
					nearestBullet.setPlayer(bullet.getPlayer());
				}
				
				target.setPlayer(bullet.getPlayer());
				target.setImage(bullet.getImage());
			}
		}
	}

}
