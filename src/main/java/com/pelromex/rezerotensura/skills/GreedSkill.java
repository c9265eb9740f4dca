package com.pelromex.rezerotensura.skills;

/**
 * Base Greed skill with the Lion's Heart behaviour.
 */
public class GreedSkill extends GreedLionHeartSkill {
}
