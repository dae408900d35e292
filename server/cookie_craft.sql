-- Tables for the server's SQL mode (GameServer --sql): users, finished games and their players.
-- The column order of `user` matters: UserManagerSql inserts without naming the columns.

CREATE TABLE IF NOT EXISTS `user` (
	`name` VARCHAR(20) NOT NULL PRIMARY KEY,
	`password` VARCHAR(32) NOT NULL,
	`email` VARCHAR(255) NOT NULL DEFAULT '',
	`activationCode` INT NULL,
	`score` INT NOT NULL DEFAULT 1500,
	`active` VARCHAR(5) NOT NULL DEFAULT 'false'
);

CREATE TABLE IF NOT EXISTS `game` (
	`id` INT NOT NULL PRIMARY KEY,
	`date` DATETIME NOT NULL,
	`type` VARCHAR(255) NOT NULL,
	`players` INT NOT NULL,
	`guests` VARCHAR(3) NOT NULL
);

CREATE TABLE IF NOT EXISTS `game_player` (
	`gameId` INT NOT NULL,
	`pos` SMALLINT NOT NULL,
	`name` VARCHAR(20) NOT NULL,
	`roundsWon` INT NOT NULL,
	`scoreAfterGame` INT NOT NULL,
	`won` VARCHAR(3) NOT NULL,
	PRIMARY KEY (`gameId`, `pos`)
);
