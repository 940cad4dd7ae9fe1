/*
 * Declares the five authentication phases, from LOADING through READY.
 */
package app.sendi.chat

enum class AuthPhase { LOADING, SIGNED_OUT, ONBOARDING, LOCKED, READY }
