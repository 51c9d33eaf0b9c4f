package modules.core.video.api

// No call of this service is made yet (EditUserInfoActivity only creates it).
interface CommonApi
