/*
 * Returns the service's loyalty-prompt evaluation for a digest without changing it.
 */
package com.veltevel.loyalty

suspend fun lookupLoyaltyPromptDecision(
    loyaltyService: com.veltevel.data.loyalty.HansLoyaltyService,
    digest: String
) = loyaltyService.evaluateForLoyaltyPrompt(digest)
