/*
 * Forwards a digest and phone to the service's registerWithPhone and returns its RegisterResult
 * unchanged.
 */
package com.veltevel.loyalty

import com.veltevel.data.loyalty.HansLoyaltyService

suspend fun registerLoyaltyWithPhone(
    loyaltyService: com.veltevel.data.loyalty.HansLoyaltyService,
    hanDigest: String,
    phone: String
): HansLoyaltyService.RegisterResult = loyaltyService.registerWithPhone(hanDigest, phone)
