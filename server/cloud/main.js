// Cloud functions of the falmabedi app, called by the Android client through ParseCloud.
const master = { useMasterKey: true };

function readerInfo(userId) {
  return new Parse.Query('UserInfos').equalTo('userId', userId).first(master);
}

// Pushes data (e.g. {alert}) to the one installation with the given objectId.
function pushToInstallation(objectId, data) {
  const where = new Parse.Query(Parse.Installation).equalTo('objectId', objectId);
  return Parse.Push.send({ where, data }, master);
}

Parse.Cloud.define('pushSpecific', async (req) => {
  await pushToInstallation(req.params.objectId, req.params.data);
  return true;
});

// Tells every customer who set an alarm for this reader that the reader is online now.
Parse.Cloud.define('alertNotification', async (req) => {
  const alarms = await new Parse.Query('AlarmNotification')
    .equalTo('psychicId', req.params.psychicId).find(master);
  for (const alarm of alarms) {
    if (alarm.get('userPushId')) {
      await pushToInstallation(alarm.get('userPushId'), { alert: `${alarm.get('psychicName') || ''} online` });
    }
  }
  return alarms.length;
});

// The server's clock in Unix seconds, rounded up: pool orders are those created before it (the
// orders of the current second too).
Parse.Cloud.define('getPoolOrders', async () => Math.ceil(Date.now() / 1000));

// The reader's earnings: psychicEarning of the completed, not cancelled orders created in the range.
// The app sends the midnights of the first and the last chosen day: the last day counts whole.
Parse.Cloud.define('getPsychicPurchases', async (req) => {
  const day = (d) => new Date(d && d.iso ? d.iso : d);
  const dayAfter = (d) => new Date(day(d).getTime() + 24 * 60 * 60 * 1000);
  const orders = await new Parse.Query('Orders')
    .equalTo('psychicId', req.params.psychicId)
    .equalTo('isCompleted', true)
    .notEqualTo('isCancelled', true)
    .greaterThanOrEqualTo('createdAt', day(req.params.firstDay))
    .lessThan('createdAt', dayAfter(req.params.lastDay))
    .limit(10000)
    .find(master);
  return orders.reduce((sum, order) => sum + (order.get('psychicEarning') || 0), 0);
});

// Cancels the order, which also takes it off the reader's lists (they read isCompleted), and gives
// the customer back the reader's price of its category; an order cancelled before is left as it is.
Parse.Cloud.define('deleteOrder', async (req) => {
  const { orderID, userID, psychicID, orderCategory, cancelReason } = req.params;
  const order = await new Parse.Query('Orders').get(orderID, master);
  if (order.get('isCancelled')) return false;
  order.set('isCancelled', true);
  order.set('isCompleted', true);
  order.set('cancelReason', cancelReason);
  await order.save(null, master);
  const reader = await readerInfo(psychicID);
  const customer = await readerInfo(userID);
  customer.increment('totalCredit', reader.get(`category${Number(orderCategory) + 1}Price`) || 0);
  await customer.save(null, master);
  return true;
});

// Stores a published review of the order and counts it on the reader.
Parse.Cloud.define('sendNewReviewCloud', async (req) => {
  const { isGoodReview, reviewText, reviewerName, reviewOwner, psychicId, orderID } = req.params;
  const review = new Parse.Object('Reviews');
  const acl = new Parse.ACL();
  acl.setPublicReadAccess(true);
  review.setACL(acl);
  await review.save({
    psychicId,
    review: reviewText,
    isGoodReview,
    reviewerName,
    reviewOwner,
    published: true,
    order: Parse.Object.extend('Orders').createWithoutData(orderID),
  }, master);
  const reader = await readerInfo(psychicId);
  reader.increment(isGoodReview ? 'goodComment' : 'badComment');
  await reader.save(null, master);
  return true;
});
