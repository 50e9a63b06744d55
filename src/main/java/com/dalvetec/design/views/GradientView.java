/*
 * Declares an empty class with no members.
 */
package com.dalvetec.design.views;

public class GradientView
{
}
